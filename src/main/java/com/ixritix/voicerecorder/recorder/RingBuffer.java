/*
 * Fixed-size circular byte buffer shared between a producer and a consumer. Write and read each
 * lock the same object, copy only what fits and return the count copied. One slot always stays
 * empty, so equal positions mean empty, and at most capacity minus one bytes are held.
 */
package com.ixritix.voicerecorder.recorder;

import android.util.Log;

public class RingBuffer {

    private Object lock = new Object();
    private byte[] buffer;
    private int capacity;
    private int writePos;
    private int readPos;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        buffer = new byte[capacity];
        writePos = 0;
        readPos = 0;
    }

    // free space when writing, readable bytes otherwise
    private int available(boolean write) {
        // With capacity 10, writePos 7 and readPos 2, 5 bytes are readable and 2 - 7 + 10 - 1 = 4
        // are free, which together with the unused slot fill all ten.
        if (write) {
            if (writePos > readPos) {
                return readPos - writePos + capacity - 1;
            } else if (writePos < readPos) {
                return readPos - writePos - 1;
            } else {
                return capacity - 1;
            }
        } else {
            if (writePos > readPos) {
                return writePos - readPos;
            } else if (writePos < readPos) {
                return writePos - readPos + capacity;
            } else {
                return 0;
            }
        }
    }

    public int write(byte[] in, int len) {
        synchronized (lock) {
            int avail = available(true);

            // On a full buffer nothing is copied, and 0 is returned after an overrun is logged.
            if (avail == 0) {
                Log.e(RingBuffer.class.getSimpleName(), "Buffer overrun. Data will not be written");
                len = 0;
            } else {
                // Partial writes copy only as many bytes as fit, starting from in[0].
                if (len > avail) {
                    len = avail;
                }
                for (int i = 0; i < len; i++) {
                    buffer[writePos++] = in[i];
                    if (writePos == capacity) {
                        writePos = 0;
                    }
                }
            }
            return len;
        }
    }

    public int read(byte[] out, int len) {
        synchronized (lock) {
            int avail = available(false);
            // An empty read returns 0 and is logged at debug level, not as an error.
            if (avail == 0) {
                Log.d(RingBuffer.class.getSimpleName(), "No data");
                len = 0;
            } else {
                if (len > avail) {
                    len = avail;
                }
                for (int i = 0; i < len; i++) {
                    out[i] = buffer[readPos++];
                    if (readPos == capacity) {
                        readPos = 0;
                    }
                }
            }
            return len;
        }
    }
}
