// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory (exoplayer-core; <=2.8 API, not served):
// makes data sources that read a URL over HttpURLConnection with its user agent, timeouts and
// redirect rule.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Data sources made here never use the transfer listener given to the constructor, whereas
 * ExoPlayer's factory hands it to each source so that transfers are reported.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    public DefaultHttpDataSourceFactory(String userAgent, TransferListener<? super DataSource> listener,
                                        int connectTimeoutMillis, int readTimeoutMillis,
                                        boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new Source();
    }

    private HttpURLConnection connect(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        connection.setRequestProperty("User-Agent", userAgent);
        connection.setInstanceFollowRedirects(!allowCrossProtocolRedirects);
        return connection;
    }

    private final class Source implements HttpDataSource {
        private HttpURLConnection connection;
        private InputStream inputStream;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            URL url = new URL(dataSpec.uri.toString());
            connection = connect(url);
            // HttpURLConnection follows redirects within one protocol only; those between HTTP and
            // HTTPS are followed here.
            for (int redirects = 0; allowCrossProtocolRedirects && connection.getResponseCode() / 100 == 3
                    && connection.getHeaderField("Location") != null && redirects < MAX_REDIRECTS; redirects++) {
                url = new URL(url, connection.getHeaderField("Location"));
                connection.disconnect();
                connection = connect(url);
            }
            // If a response is still a redirect after MAX_REDIRECTS hops, this check throws a
            // plain IOException, where ExoPlayer throws NoRouteToHostException; other non-2xx
            // codes likewise give a plain IOException rather than InvalidResponseCodeException.
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299)
                throw new IOException("Response code: " + responseCode + " for " + url);
            inputStream = connection.getInputStream();
            return connection.getContentLengthLong();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            return inputStream.read(buffer, offset, readLength);
        }

        @Override
        public void close() throws IOException {
            try {
                if (inputStream != null)
                    inputStream.close();
            } finally {
                if (connection != null)
                    connection.disconnect();
                inputStream = null;
                connection = null;
            }
        }
    }
}
