/*
 * Holds one ExoPlayer and releases it when Compose disposes the effect that returned this object,
 * freeing its playback resources.
 */
package unnamed;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerReleaser implements DisposableEffectResult {
    final ExoPlayer player;

    public PlayerReleaser(ExoPlayer exoPlayer) {
        this.player = exoPlayer;
    }

    @Override
    public void dispose() {
        this.player.release();
    }
}
