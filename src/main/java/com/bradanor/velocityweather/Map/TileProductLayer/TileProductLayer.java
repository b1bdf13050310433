/*
 * Draws a weather product from TMS tiles. On load, the product settings are copied from
 * TileProductLayerOptions into the inherited TMS animation fields. requestTileBitmap fetches the
 * bytes of one tile for one instance through the tile API, using the SDK key and secret and the
 * maps hosts controller. getAnimationData turns an instance's cached tiles into bitmap draw
 * operations, all of which share one filtering paint.
 */
package com.bradanor.velocityweather.Map.TileProductLayer;

import android.graphics.Paint;
import android.util.Pair;

import com.bradanor.velocityweather.Core.APIClient;
import com.bradanor.velocityweather.Core.CredentialStore;
import com.bradanor.velocityweather.Core.Products.ProductInstance;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Core.TileAPIProduct;
import com.bradanor.velocityweather.Map.DrawOperation;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.bradanor.velocityweather.Map.TMSAnimationLayer;
import com.bradanor.velocityweather.Utilities.TMS.TileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A weather product drawn from its TMS tiles, fetched from the maps hosts.
 */
public class TileProductLayer extends TMSAnimationLayer {
    /**
     * Bitmap filtering smooths the tiles when they are scaled into their screen rects; the same
     * paint is used for every operation.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    @Override
    protected void layerDidLoad(LayerOptions layerOptions) {
        // Options of any other type throw a ClassCastException here.
        TileProductLayerOptions options = (TileProductLayerOptions) layerOptions;
        productCode = options.code;
        productConfig = options.config;
        // Without a name, the product code serves as the display name.
        productName = options.name != null ? options.name : options.code;
        scale = options.scale;
        timestep = options.timestep;
        animated = options.animated;
        instancesLimit = options.instancesLimit;
        maxAge = options.maxAge;
    }

    @Override
    protected byte[] requestTileBitmap(ProductInstance instance, TileInfo tile) {
        // A fresh credential store is built for each tile from the SDK configuration's key and
        // secret.
        CredentialStore credentials = new CredentialStore();
        credentials.setKeyAndSecret(SDKConfiguration.getKey(), SDKConfiguration.getSecret());
        // Tile x, y and zoom together with the instance time and the layer's forecast time
        // identify the image to request.
        TileAPIProduct product = new TileAPIProduct(productCode, productConfig, tile.x, tile.y, tile.zoom, instance.time, forecastTime);
        // Any exception, whether from building the client, sending the request or getting its
        // result, ends in the null below.
        try {
            return product.request(new APIClient(SDKConfiguration.mapsHostsController, credentials)).get();
        } catch (Exception e) {
            // A failed tile counts as not loaded and is asked for again.
            return null;
        }
    }

    /**
     * One frame is the instance's cached tiles, each drawn over the screen rect it covers.
     */
    @Override
    public List<DrawOperation> getAnimationData(ProductInstance instance) {
        List<DrawOperation> operations = new ArrayList<>();
        // Cached entries without bytes are skipped, so a tile that is missing leaves a gap in the
        // frame instead of adding an operation.
        for (Pair<TileInfo, byte[]> tile : getFromCache(instance))
            if (tile.second != null)
                operations.add(new DrawOperation.BitmapArray(tile.second, null, tile.first.rect, paint));
        return operations;
    }
}
