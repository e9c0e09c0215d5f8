/*
 * Performs one of many small callback actions chosen by kind, casting target and value to whatever
 * that action needs. The dedicated constructors fix kind 0 (send a success to a method result), 15
 * (turn a start failure into a method error) and 13 (write bytes to a channel); the three-argument
 * one accepts any kind. Several branches build a new TaskRunnable with kind 9, 28 or 29 and hand
 * it to another executor, so one action continues on a different thread. Kind 12 parses an RTSP
 * message and either completes a pending request or answers a server request.
 */
package plugin.scanner;

import app.dispatch.y1_2;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.SparseArray;
import android.view.Surface;

import androidx.camera.core.impl.u1_2;

import b9.g;

import c2.c0_2;

import c9.k0_2;
import c9.k1_2;
import c9.o0_2;
import c9.p0_2;
import c9.p1_2;

import fb.u_2;

import h6.s_2;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;

import app.dispatch2.DispatchTask;

import n0.n0_2;
import n0.w0_2;
import n0.x0_2;

import u0.l_2;
import u0.t_2;
import u0.w_2;
import u0.y_2;
import u0.z;

import app.media.MediaTaskWrapper;

import u8.ed_2;
import u8.r9_2;

import v2.a0_2;
import v2.d0_2;
import v2.r_2;
import v2.v;
import v2.x_2;

import va.p_2;

import x.a1_2;
import x.c1_2;
import x.e1_2;
import x.e2_2;
import x.j1_2;
import x.n1_2;
import x.r1_2;
import x.w1_2;

import y.f_2;
import y.k_2;
import y.m_2;
import y.o_2;
import y.q_2;

import z0.i_2;

/**
 * Runs one of several small tasks, chosen by {@code kind}, on {@code target} and {@code value}.
 */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(): values 0 to 28 have their own cases, and every other value,
     * such as the 29 built in case 25, falls to the default postview branch.
     */
    public final int kind;
    /**
     * Target and value carry no type of their own; each branch casts them, so a mismatched pair
     * for a kind fails with ClassCastException only when run() executes.
     */
    public final Object target;
    public final Object value;

    /**
     * Kind 0; OnceResult posts this to the main looper with the result it has just cleared from
     * itself.
     */
    public TaskRunnable(MethodChannel.Result result, Serializable serializable) {
        this.kind = 0;
        this.target = result;
        this.value = serializable;
    }

    /**
     * Kind 15: the exception's class picks the error message sent to the result.
     */
    public TaskRunnable(Exception error, MethodChannel.Result result) {
        this.kind = 15;
        this.value = error;
        this.target = result;
    }

    public TaskRunnable(Object target, int kind, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    /**
     * Kind 13: run() writes the message bytes to the channel.
     */
    public TaskRunnable(v channel, byte[] message, k1_2 list) {
        this.kind = 13;
        this.target = channel;
        this.value = message;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // A null result is skipped, so a reply built with no result does nothing.
                MethodChannel.Result pendingResult = (MethodChannel.Result) this.target;
                if (pendingResult != null) {
                    pendingResult.success((Serializable) this.value);
                    return;
                }
                return;
            case 1:
                w_2 encoderCallback = (w_2) this.value;
                // Fails on a null callback here, on the calling thread, before anything is handed
                // to execute.
                Objects.requireNonNull(encoderCallback);
                ((b0.m_2) this.target).execute(new n0_2(encoderCallback, 18));
                return;
            // Kinds 2, 3, 5 and 27 remove value from a collection field of target; kinds 4 and 6
            // pass value to the a method of a u1_2.
            case 2:
                ((y_2) this.target).l.remove((i_2) this.value);
                return;
            case 3:
                ((y_2) this.target).m.remove((z) this.value);
                return;
            case 4:
                ((u1_2) ((Map.Entry) this.target).getKey()).a((p0.b_2) this.value);
                return;
            case 5:
                ((t_2) this.target).a.remove((u1_2) this.value);
                return;
            case 6:
                ((u1_2) this.target).a((p0.b_2) this.value);
                return;
            case 7:
                y_2 encoder = ((w_2) this.target).k;
                // Codec error handling depends on the encoder state ordinal: 0, 7 and 8 drop the
                // error, 1 through 6 report it through b with code 1 and the exception's message,
                // and any other ordinal throws.
                switch (encoder.t.ordinal()) {
                    case 0:
                    case 7:
                    case 8:
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        MediaCodec.CodecException codecException = (MediaCodec.CodecException) this.value;
                        encoder.b(1, codecException.getMessage(), codecException);
                        return;
                    default:
                        throw new IllegalStateException("Unknown state: " + encoder.t);
                }
            case 8:
                w_2 formatCallback = (w_2) this.target;
                MediaFormat mediaFormat = (MediaFormat) this.value;
                // With j set, the format is not forwarded; only ed_2.g is called with the
                // encoder's a value.
                if (formatCallback.j) {
                    ed_2.g(formatCallback.k.a);
                    return;
                }
                // Same ordinal split as kind 7: 0, 7 and 8 ignore the new format, 1 through 6
                // forward it.
                switch (formatCallback.k.t.ordinal()) {
                    case 0:
                    case 7:
                    case 8:
                        return;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        l_2 encoderListener;
                        Executor listenerExecutor;
                        // Listener and executor are read together under the lock on k.b, so the
                        // pair used below belongs together.
                        synchronized (formatCallback.k.b) {
                            encoderListener = formatCallback.k.r;
                            listenerExecutor = formatCallback.k.s;
                        }
                        try {
                            // Re-posting as kind 9 runs the listener's v() on the listener's own
                            // executor; if that executor rejects the task, the rejection goes to
                            // ed_2.c and the format is dropped.
                            listenerExecutor.execute(new TaskRunnable(encoderListener, 9, mediaFormat));
                        } catch (RejectedExecutionException e) {
                            ed_2.c(formatCallback.k.a, "Unable to post to the supplied executor.", e);
                        }
                        return;
                    default:
                        throw new IllegalStateException("Unknown state: " + formatCallback.k.t);
                }
            case 9:
                q.y_2 callback = new q.y_2((MediaFormat) this.value, 10);
                ((l_2) this.target).v(callback);
                return;
            case 10:
                u0.i_2 frame = (u0.i_2) this.value;
                ((l_2) this.target).z(frame);
                return;
            case 11:
                // The surface is meant for the encoder session held in a; b is the completer that
                // receives the outcome and c the surface request.
                androidx.camera.core.impl.a1_2 sessionArgs = (androidx.camera.core.impl.a1_2) this.target;
                Surface surface = (Surface) this.value;
                x0_2 session = (x0_2) sessionArgs.a;
                int stateOrdinal = session.i.ordinal();
                i_2 completer = (i_2) sessionArgs.b;
                // Ordinals 0, 2 and 4 fall through to the final block, which completes with null;
                // 1 offers the surface, 3 forwards it, and any higher ordinal throws.
                if (stateOrdinal != 0) {
                    if (stateOrdinal != 1) {
                        if (stateOrdinal != 2) {
                            if (stateOrdinal == 3) {
                                // Ordinal 3 forwards the surface as a kind-11 DispatchTask only
                                // when both h and the executor g are set, and returns without
                                // completing the completer.
                                if (session.h != null) {
                                    b0.m_2 sessionExecutor = session.g;
                                    if (sessionExecutor != null) {
                                        sessionExecutor.execute(new DispatchTask(session, 11, surface));
                                    }
                                }
                                Objects.toString(surface);
                                ed_2.g("VideoEncoderSession");
                                return;
                            }
                            if (stateOrdinal != 4) {
                                throw new IllegalStateException("State " + session.i + " is not handled");
                            }
                        }
                    } else {
                        e2_2 surfaceRequest = (e2_2) sessionArgs.c;
                        // If the request's a() check is true, the completer gets null and
                        // session.a() is called instead of offering the surface.
                        if (surfaceRequest.a()) {
                            Objects.toString(surfaceRequest, "EMPTY");
                            ed_2.a("VideoEncoderSession");
                            completer.b(null);
                            session.a();
                            return;
                        }
                        // The surface is stored on the session before it is offered to the
                        // request, with a g5.i_2 as the listener for the outcome.
                        session.e = surface;
                        Objects.toString(surface);
                        ed_2.a("VideoEncoderSession");
                        g5.i_2 surfaceResultListener = new g5.i_2(session, 4);
                        surfaceRequest.b(surface, session.b, surfaceResultListener);
                        // The state moves to READY before completer.b, so the session is already
                        // READY when the completer receives session.d.
                        session.i = w0_2.READY;
                        completer.b(session.d);
                        return;
                    }
                }
                Objects.toString(session.i);
                ed_2.a("VideoEncoderSession");
                completer.b(null);
                return;
            case 12:
                t1.a_2 messageListener = (t1.a_2) this.target;
                o0_2 lines = (o0_2) this.value;
                v2.l_2 client = (v2.l_2) messageListener.c;
                client.getClass();
                // The first line decides the direction: a match for x_2.b is a response whose
                // group 1 is the numeric status; anything else is handled as a server request
                // further down.
                boolean isResponse = x_2.b.matcher((CharSequence) lines.get(0)).matches();
                y1_2 messageSender = client.g;
                if (isResponse) {
                    Matcher matcher = x_2.b.matcher((CharSequence) lines.get(0));
                    f2.a_2.e(matcher.matches());
                    String statusGroup = matcher.group(1);
                    statusGroup.getClass();
                    int statusCode = Integer.parseInt(statusGroup);
                    int emptyLineIndex = lines.indexOf("");
                    f2.a_2.e(emptyLineIndex > 0);
                    List headerLines = lines.subList(1, emptyLineIndex);
                    MediaTaskWrapper headersBuilder = new MediaTaskWrapper(2);
                    headersBuilder.parseHeaders(headerLines);
                    v2.m_2 headers = new v2.m_2(headersBuilder);
                    int bodyStart = emptyLineIndex + 1;
                    g joiner = new g(x_2.h);
                    // Body lines after the empty line are joined with the x_2.h separator.
                    String body = joiner.b((List) lines.subList(bodyStart, lines.size()));
                    String cSeqValue = headers.b("CSeq");
                    cSeqValue.getClass();
                    // A missing or non-numeric CSeq throws here, outside the try below, so it is
                    // not turned into a session failure.
                    int cSeq = Integer.parseInt(cSeqValue);
                    SparseArray pendingRequests = client.f;
                    // CSeq pairs this response with its request in client.f; an unknown CSeq finds
                    // null and the response is ignored, and a found request is removed so a
                    // repeated response is ignored too.
                    v2.y_2 request = (v2.y_2) pendingRequests.get(cSeq);
                    if (request != null) {
                        pendingRequests.remove(cSeq);
                        MediaTaskWrapper sessionListener = client.a;
                        p1_2 emptyHeaders = p1_2.g;
                        int method = request.b;
                        Exception failure;
                        try {
                            // Status routing: 200 goes to the per-method switch, 401 to the
                            // authentication retry, 301 and 302 to a redirect, and 461 and every
                            // unlisted status to a failure.
                            if (statusCode != 200) {
                                if (statusCode != 401) {
                                    if (statusCode == 461) {
                                        String failedMethod = x_2.h(method);
                                        // Capacity is the method name plus a space and three
                                        // digits; a five-letter name gives 9, enough for the name,
                                        // the space and a status such as 461.
                                        StringBuilder messageBuilder = new StringBuilder(failedMethod.length() + 1 + 3);
                                        messageBuilder.append(failedMethod);
                                        messageBuilder.append(" ");
                                        messageBuilder.append(statusCode);
                                        String errorMessage = messageBuilder.toString();
                                        String transport = request.c.b("Transport");
                                        transport.getClass();
                                        // A 461 for method 10 whose request Transport lacks TCP is
                                        // reported as r_2; every other 461 becomes an a3.x0_2.
                                        v2.l_2.a(client, method == 10 && !transport.contains("TCP")
                                                ? new r_2(errorMessage)
                                                : new a3.x0_2(errorMessage));
                                        return;
                                    }
                                    if (statusCode != 301 && statusCode != 302) {
                                        String failedMethod = x_2.h(method);
                                        StringBuilder messageBuilder = new StringBuilder(failedMethod.length() + 1 + 3);
                                        messageBuilder.append(failedMethod);
                                        messageBuilder.append(" ");
                                        messageBuilder.append(statusCode);
                                        v2.l_2.a(client, new a3.x0_2(messageBuilder.toString()));
                                        return;
                                    }
                                    // A redirect resets o to 0 unless it is -1.
                                    if (client.o != -1) {
                                        client.o = 0;
                                    }
                                    String location = headers.b("Location");
                                    // A redirect without Location ends in an I/O error on the
                                    // session listener.
                                    if (location == null) {
                                        sessionListener.setIoError("Redirection without new location.", null);
                                        return;
                                    }
                                    // The new URI replaces h and j, and method 2 is sent again to
                                    // it with the current session k and empty headers.
                                    Uri uri = Uri.parse(location);
                                    client.h = x_2.f(uri);
                                    client.j = x_2.d(uri);
                                    messageSender.k(messageSender.g(2, client.k, emptyHeaders, client.h));
                                    return;
                                }
                                // A 401 fails outright when j is null or a retry already happened;
                                // otherwise it sets up exactly one retry.
                                if (client.j == null || client.q) {
                                    String failedMethod = x_2.h(method);
                                    StringBuilder messageBuilder = new StringBuilder(failedMethod.length() + 1 + 3);
                                    messageBuilder.append(failedMethod);
                                    messageBuilder.append(" ");
                                    messageBuilder.append(statusCode);
                                    v2.l_2.a(client, new a3.x0_2(messageBuilder.toString()));
                                    return;
                                }
                                String authHeaderName = v2.m_2.a("WWW-Authenticate");
                                p0_2 headerValues = headers.a;
                                o0_2 authHeaders = headerValues.d(authHeaderName);
                                // An empty list throws c0_2, which is caught below and reported as
                                // a session failure.
                                if (authHeaders.isEmpty()) {
                                    throw c0_2.b("Missing WWW-Authenticate header in a 401 response.", null);
                                }
                                // Each WWW-Authenticate value is parsed in turn into n; the loop
                                // stops at the first whose a is 2, otherwise n keeps the last
                                // value parsed.
                                for (int i = 0; i < authHeaders.size(); i++) {
                                    client.n = x_2.e((String) authHeaders.get(i));
                                    if (client.n.a == 2) {
                                        break;
                                    }
                                }
                                // After choosing n, messageSender.i() is called and q is set, so a
                                // further 401 falls into the failure branch above.
                                messageSender.i();
                                client.q = true;
                                return;
                            }
                            // For a 200, methods 1, 3, 7, 8, 9, 11 and 12 need no follow-up; an
                            // unlisted method throws IllegalStateException, which the catches
                            // below do not handle, so it leaves run().
                            switch (method) {
                                case 1:
                                case 3:
                                case 7:
                                case 8:
                                case 9:
                                case 11:
                                case 12:
                                    return;
                                case 2:
                                    // Method 2 passes the headers and the body parsed by d0_2.a to
                                    // u() as a t1.a_2 tagged 13.
                                    messageListener.u(new t1.a_2(headers, 13, d0_2.a(body)));
                                    return;
                                case 4:
                                    o0_2 publicMethods = o0_2.q(x_2.b(headers.b("Public")));
                                    // Once a keep-alive m exists the reply is not acted on; an
                                    // empty Public list counts as allowing method 2, and a
                                    // non-empty list without it ends in an I/O error.
                                    if (client.m != null) {
                                        return;
                                    }
                                    if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                        sessionListener.setIoError("DESCRIBE not supported.", null);
                                        return;
                                    }
                                    messageSender.k(messageSender.g(2, client.k, emptyHeaders, client.h));
                                    return;
                                case 5:
                                    messageListener.v();
                                    return;
                                case 6:
                                    String range = headers.b("Range");
                                    // A missing Range header falls back to v2.z.c.
                                    v2.z timing = range == null ? v2.z.c : v2.z.a(range);
                                    k1_2 trackTimings;
                                    try {
                                        String rtpInfo = headers.b("RTP-Info");
                                        // A missing RTP-Info, or one that a0_2.a rejects with
                                        // c0_2, both yield k1_2.e, so a bad RTP-Info never fails
                                        // the request.
                                        if (rtpInfo == null) {
                                            trackTimings = k1_2.e;
                                        } else {
                                            trackTimings = a0_2.a(client.h, rtpInfo);
                                        }
                                    } catch (c0_2 rtpInfoError) {
                                        trackTimings = k1_2.e;
                                    }
                                    o0_2 trackTimingList = o0_2.q(trackTimings);
                                    int state = client.o;
                                    // Only an o of 1 or 2 passes the check before o becomes 2.
                                    f2.a_2.i(state == 1 || state == 2);
                                    client.o = 2;
                                    if (client.m == null) {
                                        // The keep-alive is created only once and posted after
                                        // half of l; with l of 60000 it first runs 30000 ms later,
                                        // and its c flag stops a second post.
                                        long keepAliveInterval = client.l / 2L;
                                        v2.k_2 keepAlive = new v2.k_2(client, keepAliveInterval);
                                        client.m = keepAlive;
                                        if (!keepAlive.c) {
                                            keepAlive.c = true;
                                            keepAlive.a.postDelayed(keepAlive, keepAliveInterval);
                                        }
                                    }
                                    // s is reset to Long.MIN_VALUE + 1 before b.m receives the
                                    // start time from the Range and the track timings.
                                    client.s = -9223372036854775807L;
                                    client.b.m(f2.t_2.L(timing.a), trackTimingList);
                                    return;
                                case 10:
                                    String sessionValue = headers.b("Session");
                                    String transportValue = headers.b("Transport");
                                    // Both Session and Transport are required, and a missing one
                                    // throws c0_2, reported as a failure; o must not be -1, then
                                    // becomes 1 with the session id and l from the Session header
                                    // before client.b() runs.
                                    if (sessionValue != null && transportValue != null) {
                                        androidx.recyclerview.widget.b_2 sessionHeader = x_2.c(sessionValue);
                                        f2.a_2.i(client.o != -1);
                                        client.o = 1;
                                        client.k = (String) sessionHeader.c;
                                        client.l = sessionHeader.b;
                                        client.b();
                                        return;
                                    }
                                    throw c0_2.b("Missing mandatory session or transport header", null);
                                default:
                                    throw new IllegalStateException();
                            }
                        } catch (c0_2 parseError) {
                            failure = parseError;
                        } catch (IllegalArgumentException argumentError) {
                            failure = argumentError;
                        }
                        v2.l_2.a(client, new a3.x0_2(failure));
                    }
                    return;
                }
                // A request from the server: answer it with 405 Method Not Allowed.
                Matcher requestMatcher = x_2.a.matcher((CharSequence) lines.get(0));
                f2.a_2.e(requestMatcher.matches());
                String requestMethod = requestMatcher.group(1);
                requestMethod.getClass();
                x_2.a(requestMethod);
                String requestUri = requestMatcher.group(2);
                requestUri.getClass();
                Uri.parse(requestUri);
                // The request is split like a response: headers up to the first empty line, body
                // after it.
                int requestEmptyLineIndex = lines.indexOf("");
                f2.a_2.e(requestEmptyLineIndex > 0);
                List requestHeaderLines = lines.subList(1, requestEmptyLineIndex);
                MediaTaskWrapper requestHeadersBuilder = new MediaTaskWrapper(2);
                requestHeadersBuilder.parseHeaders(requestHeaderLines);
                v2.m_2 requestHeaders = new v2.m_2(requestHeadersBuilder);
                int requestBodyStart = requestEmptyLineIndex + 1;
                g requestJoiner = new g(x_2.h);
                requestJoiner.b((List) lines.subList(requestBodyStart, lines.size()));
                String requestCSeqValue = requestHeaders.b("CSeq");
                requestCSeqValue.getClass();
                // The CSeq is needed even though the request is refused, because the reply must
                // echo it.
                int requestCSeq = Integer.parseInt(requestCSeqValue);
                v2.l_2 senderClient = (v2.l_2) messageSender.d;
                // Response headers are built from client c, session k and the request's CSeq; the
                // status is 405 with an empty body.
                MediaTaskWrapper responseHeadersBuilder = new MediaTaskWrapper(senderClient.c, senderClient.k, requestCSeq);
                y1_2 response = new y1_2(405, new v2.m_2(responseHeadersBuilder), "");
                v2.m_2 responseHeaders = (v2.m_2) response.c;
                f2.a_2.e(responseHeaders.b("CSeq") != null);
                k0_2 responseLines = new k0_2(4);
                int responseStatus = response.b;
                // Maps the status to its reason phrase; here 405 gives Method Not Allowed, and a
                // status outside the list gives null and throws below.
                String reasonPhrase = responseStatus != 200 ? responseStatus != 461 ? responseStatus != 500 ? responseStatus != 505 ? responseStatus != 301 ? responseStatus != 302 ? responseStatus != 400 ? responseStatus != 401 ? responseStatus != 404 ? responseStatus != 405 ? responseStatus != 454 ? responseStatus != 455 ? responseStatus != 456 ? responseStatus != 457 ? null : "Invalid Range" : "Header Field Not Valid" : "Method Not Valid In This State" : "Session Not Found" : "Method Not Allowed" : "Not Found" : "Unauthorized" : "Bad Request" : "Move Temporarily" : "Move Permanently" : "RTSP Version Not Supported" : "Internal Server Error" : "Unsupported Transport" : "OK";
                if (reasonPhrase == null) {
                    throw new IllegalArgumentException();
                }
                // Message layout: a status line such as RTSP/1.0 405 Method Not Allowed, one Name:
                // value line per header value, an empty line, then the body. Locale.US keeps the
                // formatting independent of the device locale.
                responseLines.a("RTSP/1.0 " + responseStatus + " " + reasonPhrase);
                p0_2 headerMap = responseHeaders.a;
                Iterator headerNames = headerMap.d.keySet().n_3();
                while (headerNames.hasNext()) {
                    String headerName = (String) headerNames.next();
                    o0_2 values = headerMap.d(headerName);
                    for (int i = 0; i < values.size(); i++) {
                        responseLines.a(String.format(Locale.US, "%s: %s", headerName, values.get(i)));
                    }
                }
                responseLines.a("");
                responseLines.a((String) response.d);
                k1_2 responseMessage = responseLines.f();
                // The assembled lines go out through the client's i.
                senderClient.i.b(responseMessage);
                // messageSender.b is raised past the server's CSeq: with b at 3 and a server CSeq
                // of 7, b becomes 8, while a larger b is kept.
                messageSender.b = Math.max(messageSender.b, requestCSeq + 1);
                return;
            case 13:
                v channel = (v) this.target;
                byte[] message = (byte[]) this.value;
                channel.getClass();
                // Any exception from write is caught, so run() returns normally.
                try {
                    channel.a.write(message);
                    return;
                } catch (Exception writeError) {
                    if (!channel.d.f) {
                        t1.a_2 channelListener = channel.d.a;
                    }
                    return;
                }
            case 14:
                EventChannel.EventSink eventSink = ((va.c_2) this.target).a;
                // With no event sink set, the value is dropped.
                if (eventSink != null) {
                    eventSink.success(this.value);
                    return;
                }
                return;
            case 15:
                // Checks run in the order a_2, d_2, v, and any other exception gets the generic
                // message; each error uses the code MobileScanner with no details.
                Exception startError = (Exception) this.value;
                boolean alreadyStarted = startError instanceof va.a_2;
                MethodChannel.Result result = (MethodChannel.Result) this.target;
                if (alreadyStarted) {
                    result.error("MobileScanner", "Called start() while already started", null);
                    return;
                }
                if (startError instanceof va.d_2) {
                    result.error("MobileScanner", "Error occurred when setting up camera!", null);
                    return;
                } else {
                    if (startError instanceof va.v) {
                        result.error("MobileScanner", "No camera found or failed to open camera!", null);
                        return;
                    }
                    result.error("MobileScanner", "Unknown error occurred.", null);
                    return;
                }
            case 16:
                p_2 scanner = (p_2) this.target;
                // Kinds 16 and 18 answer the pending g_3 result, if any, and clear it, so a later
                // reply for the same scanner finds nothing to answer.
                MethodChannel.Result scanResult = scanner.g_3;
                if (scanResult != null) {
                    scanResult.error("MobileScanner", (String) this.value, null);
                }
                scanner.g_3 = null;
                return;
            case 17:
                // Builds the start reply map: textureId from d, size as a nested map of width a
                // and height b, currentTorchState from c and numberOfCameras from e.
                eb.e_2[] entries = new eb.e_2[4];
                eb.e_2[] sizeEntries = new eb.e_2[2];
                wa.d_2 startResult = (wa.d_2) this.value;
                sizeEntries[0] = new eb.e_2("width", startResult.a);
                sizeEntries[1] = new eb.e_2("height", startResult.b);
                entries[0] = new eb.e_2("textureId", startResult.d);
                entries[1] = new eb.e_2("size", u_2.d(sizeEntries));
                entries[2] = new eb.e_2("currentTorchState", startResult.c);
                entries[3] = new eb.e_2("numberOfCameras", startResult.e);
                ((MethodChannel.Result) this.target).success(u_2.d(entries));
                return;
            case 18:
                p_2 barcodeScanner = (p_2) this.target;
                MethodChannel.Result barcodeResult = barcodeScanner.g_3;
                if (barcodeResult != null) {
                    // The reply is a map with name barcode and the value list as data.
                    barcodeResult.success(u_2.d(new eb.e_2("name", "barcode"), new eb.e_2("data", (List) this.value)));
                }
                barcodeScanner.g_3 = null;
                return;
            case 19:
                s_2 observer = (s_2) this.target;
                observer.getClass();
                ((androidx.camera.core.impl.k1_2) this.value).d(observer);
                return;
            case 20:
                w1_2 recording = (w1_2) this.target;
                // c() is called on target unconditionally and on value only when it is non-null.
                recording.c();
                w1_2 recordingToStop = (w1_2) this.value;
                if (recordingToStop != null) {
                    recordingToStop.c();
                    return;
                }
                return;
            case 21:
                n1_2 captureObserver = (n1_2) this.target;
                captureObserver.getClass();
                ((androidx.camera.core.impl.k1_2) this.value).d(captureObserver);
                return;
            case 22:
                ((r1_2) this.target).a((e2_2) this.value);
                return;
            case 23:
                // Kinds 23, 24 and 26 share one pattern: b_2.a() first, nothing more when the
                // request's g flag is set, then the r9_2.e check that c.b is done, the request's
                // a(), and the result posted to the callback's executor b.
                m_2 capturedRequest = ((k_2) this.target).g;
                android.support.v4.media.session.b_2.a();
                if (capturedRequest.g) {
                    ((j1_2) this.value).close();
                    return;
                }
                r9_2.e("onImageCaptured() must be called before onFinalResult()", capturedRequest.c.b.isDone());
                capturedRequest.a();
                f_2 capturedCallback = capturedRequest.a;
                y.p_2 capturedTask = new y.p_2(capturedCallback, (j1_2) this.value);
                capturedCallback.b.execute(capturedTask);
                return;
            case 24:
                m_2 finishedRequest = ((k_2) this.target).g;
                android.support.v4.media.session.b_2.a();
                if (finishedRequest.g) {
                    return;
                }
                r9_2.e("onImageCaptured() must be called before onFinalResult()", finishedRequest.c.b.isDone());
                finishedRequest.a();
                f_2 finishedCallback = finishedRequest.a;
                q_2 finishedTask = new q_2(finishedCallback, 0, (c1_2) this.value);
                finishedCallback.b.execute(finishedTask);
                return;
            case 25:
                m_2 postviewRequest = ((k_2) this.target).g;
                android.support.v4.media.session.b_2.a();
                if (postviewRequest.g) {
                    return;
                }
                f_2 postviewCallback = postviewRequest.a;
                // Kind 25 skips the isDone check and a(), and posts kind 29, which the default
                // branch handles.
                TaskRunnable postviewTask = new TaskRunnable(postviewCallback, 29, (Bitmap) this.value);
                postviewCallback.b.execute(postviewTask);
                return;
            case 26:
                m_2 failedRequest = ((k_2) this.target).g;
                android.support.v4.media.session.b_2.a();
                if (failedRequest.g) {
                    return;
                }
                r9_2.e("onImageCaptured() must be called before onFinalResult()", failedRequest.c.b.isDone());
                failedRequest.a();
                e1_2 captureError = (e1_2) this.value;
                android.support.v4.media.session.b_2.a();
                f_2 failedCallback = failedRequest.a;
                // Posted as kind 28, so the error reaches the f_2's listener on its executor b.
                TaskRunnable errorTask = new TaskRunnable(failedCallback, 28, captureError);
                failedCallback.b.execute(errorTask);
                return;
            case 27:
                ((o_2) this.target).e.remove((m_2) this.value);
                return;
            case 28:
                a1_2 errorListener = ((f_2) this.target).c;
                // Kind 28 throws when no listener c is set, whereas the default branch just skips
                // that case.
                if (errorListener == null) {
                    throw new IllegalStateException("One and only one callback is allowed.");
                }
                errorListener.onError((e1_2) this.value);
                return;
            default:
                a1_2 postviewListener = ((f_2) this.target).c;
                // Default covers kind 29 from case 25 and any other unlisted kind; a null listener
                // drops the bitmap.
                if (postviewListener != null) {
                    postviewListener.onPostviewBitmapAvailable((Bitmap) this.value);
                    return;
                }
                return;
        }
    }
}
