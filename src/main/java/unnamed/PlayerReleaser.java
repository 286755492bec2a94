package unnamed;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * This releases the ExoPlayer when its DisposableEffect is disposed.
 */
public final class PlayerReleaser implements DisposableEffectResult {
    final ExoPlayer $player$inlined;

    public PlayerReleaser(ExoPlayer exoPlayer) {
        this.$player$inlined = exoPlayer;
    }

    @Override
    public void dispose() {
        this.$player$inlined.release();
    }
}
