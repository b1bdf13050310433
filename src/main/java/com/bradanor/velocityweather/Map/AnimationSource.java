package com.bradanor.velocityweather.Map;

import java.util.List;

/**
 * Hands the animation controller the layers to animate.
 */
interface AnimationSource {
    /**
     * Called with the asking controller; the list returned is what that controller animates.
     */
    List<MapLayer> getAnimations(AnimationController controller);
}
