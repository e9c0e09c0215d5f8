package app.io;

/**
 * Line endings: LF ("\n") and CRLF ("\r\n").
 */
public enum LineEnding {
    LF,
    CRLF
}
