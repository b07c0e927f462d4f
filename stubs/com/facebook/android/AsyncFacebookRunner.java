/*
 * Stand-in for the Facebook SDK's AsyncFacebookRunner: runs a Graph request on its own thread and
 * tells the listener there. Listeners implement either the callbacks with a state argument or
 * those without; the state ones hand on to the others.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Every request runs on a new thread named facebook-request, and its outcome reaches the listener
 * there with state always null. The subclass exceptions are caught ahead of IOException. The
 * stateless defaults do nothing, so a listener that overrides neither set is never told anything.
 */
public class AsyncFacebookRunner {
    private final Facebook facebook;

    public interface RequestListener {
        default void onComplete(String response, Object state) {
            onComplete(response);
        }

        default void onIOException(IOException e, Object state) {
            onIOException(e);
        }

        default void onFileNotFoundException(FileNotFoundException e, Object state) {
            onFileNotFoundException(e);
        }

        default void onMalformedURLException(MalformedURLException e, Object state) {
            onMalformedURLException(e);
        }

        default void onFacebookError(FacebookError e, Object state) {
            onFacebookError(e);
        }

        default void onComplete(String response) {
        }

        default void onIOException(IOException e) {
        }

        default void onFileNotFoundException(FileNotFoundException e) {
        }

        default void onMalformedURLException(MalformedURLException e) {
        }

        default void onFacebookError(FacebookError e) {
        }
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    public void request(final String graphPath, final RequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    listener.onComplete(facebook.request(graphPath, null), null);
                } catch (FacebookError e) {
                    listener.onFacebookError(e, null);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, null);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, null);
                } catch (IOException e) {
                    listener.onIOException(e, null);
                }
            }
        }, "facebook-request").start();
    }
}
