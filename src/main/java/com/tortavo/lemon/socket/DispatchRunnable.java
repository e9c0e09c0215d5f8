package com.tortavo.lemon.socket;

import listeners.ValueListener;

import hosts.DelegateHost;

import logging.AudioLog;

import audio.AudioSourceExecutor;

/**
 * Runs one of four actions chosen by kind, passing arg; target must have the type that kind
 * expects, or the cast throws ClassCastException.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;


    /**
     * Argument order is arg, then kind, then target.
     */
    public DispatchRunnable(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }


    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveVideoThread.sendLiveStatus((LiveVideoThread) this.target, this.arg);
                return;
            case 1:
                ((ValueListener) this.target).onValue(this.arg);

                return;
            case 2:
                ((DelegateHost) this.target).delegate.applyValue(this.arg);

                return;
            default:
            {
                // 按帧大小对齐后更新缓冲区大小
                AudioSourceExecutor executor = (AudioSourceExecutor) this.target;
                int current = executor.bufferSize;
                int size = this.arg;
                if (current != size) {
                    int step = executor.frameSize;
                    // Rounds down to a whole number of frames: size 1000 with frameSize 320 gives
                    // 960. A frameSize of 0 throws ArithmeticException.
                    executor.bufferSize = (size / step) * step;
                    AudioLog.debug("BufferedAudioStream");
                }
                return;
            }
        }
    }
}
