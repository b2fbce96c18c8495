/*
 * Downloads one HTTP address at a time on a background worker thread and exposes the bytes, a byte
 * count and a numeric state for polling. The caller runs start, then request, which stores the
 * address and size limit and wakes the worker. The worker runs fetch while holding the shared lock
 * and then goes back to waiting. State moves from 1 to 2 to 4, then to 6 or 5. The caller's tick
 * counts down the remaining time and replaces the worker when it runs out, while stop makes the
 * worker's loop return.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable {
    public byte[] data;
    public int bytesRead;
    // 0 idle, 1 queued, 2 connecting, 4 reading, 5 failed, 6 done
    public int state;
    public String url;
    public int limit;
    public long timeout;
    /**
     * Time left before tick gives up on the worker, in the units passed to tick; it is reset to
     * timeout at each fetch and after each expiry.
     */
    public long remaining;
    private Thread worker;
    /**
     * Static, so every instance shares one monitor; a worker holds it for its whole fetch, so
     * request and stop on any instance block until that fetch ends.
     */
    private static final Object lock = new Object();
    // 0 wait, 1 fetch, 2 quit
    private int command;

    public HttpFetcher() {
        this.timeout = 60000L;
        this.command = 0;
    }

    public final void start() {
        this.state = 0;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public final void stop() {
        synchronized(lock) {
            this.command = 2;
            lock.notifyAll();
        }
    }

    private void fetch(String address) throws Exception {
        InputStream stream = null;
        HttpConnection connection = null;
        String fullUrl = "http://" + address;
        if (address.startsWith("http://")) {
            fullUrl = address;
        }

        this.state = 2;

        byte[] content;
        try {
            connection = (HttpConnection)Connector.open(fullUrl);
            stream = connection.openInputStream();
            long declared = connection.getLength();
            // A limit of 0 or less means no limit; an unknown length comes back as -1, passes this
            // check and takes the streaming branch below.
            if (declared > Integer.MAX_VALUE || (this.limit > 0 && declared > this.limit)) {
                throw new IOException("Content too large");
            }
            int length = (int)declared;
            this.state = 4;
            this.bytesRead = 0;
            if (length > 0) {
                content = new byte[length];

                while(this.bytesRead < length) {
                    // Reads at most 1024 bytes per call, so length 2500 is read as 1024, 1024 and
                    // 452 when each read fills its chunk.
                    int chunk = length - this.bytesRead;
                    if (chunk >= 1024) {
                        chunk = 1024;
                    }

                    chunk = stream.read(content, this.bytesRead, chunk);
                    // If the stream ends early, data keeps the full-length array with a zero tail,
                    // and bytesRead stays below length.
                    if (chunk < 0) {
                        break;
                    }
                    this.bytesRead += chunk;
                }
            } else {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                int next;
                while((next = stream.read()) != -1) {
                    // Checked before writing, so at most limit bytes are kept and one more byte
                    // fails the fetch.
                    if (this.limit > 0 && this.bytesRead >= this.limit) {
                        throw new IOException("Content too large");
                    }
                    buffer.write(next);
                    ++this.bytesRead;
                }

                // The bytes are kept as they came, as in the branch with a length.
                content = buffer.toByteArray();
            }

            this.data = content;
            // The status is read only after the body, so data holds the body even when state
            // becomes 5.
            if (connection.getResponseCode() == 200) {
                this.state = 6;
            } else {
                this.state = 5;
            }
        } catch (Exception e) {
            this.state = 5;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }

                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }

        }

    }

    public final String getText() {
        // Uses the platform default charset; data is null after request until a fetch assigns it.
        return new String(this.data);
    }

    private void reset() {
        this.data = null;
        this.bytesRead = 0;
    }

    public final void run() {
        while(true) {
            synchronized(lock) {
                while(this.command == 0) {
                    try {
                        lock.wait();
                    } catch (Exception e) {
                    }
                }

                switch(this.command) {
                    case 1:
                        this.state = 2;
                        this.remaining = this.timeout;

                        try {
                            this.fetch(this.url);
                        } catch (Exception e) {
                        }

                        // Returns to waiting; the next request can set command only after this
                        // block releases the lock.
                        this.command = 0;
                        break;
                    case 2:
                        this.command = 0;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    public final void request(String url, int limit) {
        synchronized(lock) {
            // Sets state 1 and clears the old result before the worker can see command 1.
            this.state = 1;
            this.reset();
            this.command = 1;
            this.url = url;
            this.limit = limit;

            try {
                lock.notifyAll();
            } catch (Exception e) {
            }

        }
    }

    // Watchdog: once the remaining time runs out, marks the fetch failed, starts a new worker and
    // starts the time over.
    public final void tick(int elapsed) {
        this.remaining -= elapsed;
        if (this.remaining < 0L) {
            // The old thread is dropped, not stopped, so it may still write state and data; the
            // new worker waits on the shared lock until that fetch ends.
            this.worker = null;
            System.gc();
            this.command = 0;
            this.state = 5;
            this.remaining = this.timeout;
            this.worker = new Thread(this);
            this.worker.start();
        }

    }
}
