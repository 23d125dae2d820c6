package app.ar.classify;

import android.os.Bundle;

import java.io.IOException;

/**
 * Posts a request body and gives the answer's body under "data_bytes". Throws IOException on any
 * failure and never returns null.
 */
public interface HttpClient {
    Bundle post(String url, byte[] body) throws IOException;
}
