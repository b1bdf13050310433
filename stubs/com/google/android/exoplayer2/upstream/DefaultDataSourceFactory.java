// Stand-in for ExoPlayer 2's DefaultDataSourceFactory (exoplayer-core; <=2.8 API, not served):
// hands on to the factory it wraps.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory baseFactory;

    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
                                    DataSource.Factory baseFactory) {
        this.baseFactory = baseFactory;
    }

    @Override
    public DataSource createDataSource() {
        // Local URIs also go to baseFactory.
        return baseFactory.createDataSource();
    }
}
