// Stand-in for androidx.camera.core.VideoCapture of CameraX 1.0, which the served CameraX (1.5.3) no longer has
// (it has only androidx.camera.video.VideoCapture, another API); written from its caller DevilCameraActivity.
// It is a UseCase that ProcessCameraProvider.bindToLifecycle binds beside a Preview: it asks for a PRIVATE
// stream like CameraX 1.0's, but has no encoder and no surface of its own, so it is given no frames and
// startRecording reports onError through the callback, as the real one does when it cannot record.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.impl.CaptureConfig;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageInputConfig;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.SessionConfig;
import androidx.camera.core.impl.StreamUseCase;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;
import androidx.camera.core.internal.TargetConfig;

import java.io.File;
import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {

    private static final Config.Option<CameraSelector> OPTION_CAMERA_SELECTOR =
            Config.Option.create("camerax.core.videoCapture.cameraSelector", CameraSelector.class);
    private static final Config.Option<Integer> OPTION_BIT_RATE =
            Config.Option.create("camerax.core.videoCapture.bitRate", int.class);

    /** CameraX 1.0's VideoCapture.ERROR_ENCODER and ERROR_INVALID_CAMERA. */
    private static final int ERROR_ENCODER = 1;
    private static final int ERROR_INVALID_CAMERA = 5;

    VideoCapture(VideoCaptureConfig config) {
        super(config);
    }

    /**
     * Nothing is recorded: the callback gets onError on the executor, ERROR_INVALID_CAMERA as
     * CameraX 1.0 reports a recording asked of an unbound use case, else ERROR_ENCODER, since the
     * bound stand-in has no encoder and is given no frames.
     */
    public void startRecording(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                               @NonNull final OnVideoSavedCallback callback) {
        final boolean bound = getCamera() != null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(bound ? ERROR_ENCODER : ERROR_INVALID_CAMERA,
                        bound ? "No video encoder: the VideoCapture stand-in records no frames" : "Not bound to a Camera", null);
            }
        });
    }

    /** Nothing is ever being recorded, so there is nothing to stop. */
    public void stopRecording() {
    }

    /** The stand-in asks the camera for no default options. */
    @Nullable
    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, @NonNull UseCaseConfigFactory factory) {
        return null;
    }

    /**
     * CameraX merges the options through this when it attaches the use case to a camera. The
     * session config stays UseCase's empty one: the stand-in adds no surface to the session.
     */
    @NonNull
    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(@NonNull Config config) {
        return new Builder(MutableOptionsBundle.from(config));
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull OutputFileResults outputFileResults);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
        /**
         * The file is kept but never written to, whereas CameraX 1.0's VideoCapture records the
         * video into it.
         */
        private final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(@NonNull File file) {
                this.file = file;
            }

            @NonNull
            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /**
     * Keeps the settings as the use case's options, like the other CameraX builders; a new one
     * asks for a PRIVATE stream for video, as CameraX 1.0's did.
     */
    public static final class Builder implements UseCaseConfig.Builder<VideoCapture, VideoCaptureConfig, Builder> {
        private final MutableOptionsBundle options;

        public Builder() {
            this(MutableOptionsBundle.create());
            options.insertOption(ImageInputConfig.OPTION_INPUT_FORMAT, ImageFormat.PRIVATE);
            setCaptureType(UseCaseConfigFactory.CaptureType.VIDEO_CAPTURE).setTargetClass(VideoCapture.class).setTargetName("VideoCapture");
        }

        Builder(MutableOptionsBundle options) {
            this.options = options;
        }

        private <T> Builder set(Config.Option<T> option, T value) {
            options.insertOption(option, value);
            return this;
        }

        @NonNull
        public Builder setTargetRotation(int rotation) {
            return set(ImageOutputConfig.OPTION_TARGET_ROTATION, rotation);
        }

        @NonNull
        public Builder setCameraSelector(@NonNull CameraSelector cameraSelector) {
            return set(OPTION_CAMERA_SELECTOR, cameraSelector);
        }

        @NonNull
        public Builder setTargetAspectRatio(int aspectRatio) {
            return set(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO, aspectRatio);
        }

        @NonNull
        public Builder setBitRate(int bitRate) {
            return set(OPTION_BIT_RATE, bitRate);
        }

        @NonNull
        public Builder setMaxResolution(@NonNull Size resolution) {
            return set(ImageOutputConfig.OPTION_MAX_RESOLUTION, resolution);
        }

        @NonNull
        @Override
        public VideoCapture build() {
            return new VideoCapture(getUseCaseConfig());
        }

        @NonNull
        @Override
        public VideoCaptureConfig getUseCaseConfig() {
            return new VideoCaptureConfig(OptionsBundle.from(options));
        }

        @NonNull
        @Override
        public MutableConfig getMutableConfig() {
            return options;
        }

        // the rest of UseCaseConfig.Builder, each setting kept as an option
        @Override public Builder setTargetClass(@NonNull Class<VideoCapture> c) { return set(TargetConfig.OPTION_TARGET_CLASS, c); }
        @Override public Builder setTargetName(@NonNull String name) { return set(TargetConfig.OPTION_TARGET_NAME, name); }
        @Override public Builder setDefaultSessionConfig(@NonNull SessionConfig c) { return set(UseCaseConfig.OPTION_DEFAULT_SESSION_CONFIG, c); }
        @Override public Builder setDefaultCaptureConfig(@NonNull CaptureConfig c) { return set(UseCaseConfig.OPTION_DEFAULT_CAPTURE_CONFIG, c); }
        @Override public Builder setSessionOptionUnpacker(@NonNull SessionConfig.OptionUnpacker u) { return set(UseCaseConfig.OPTION_SESSION_CONFIG_UNPACKER, u); }
        @Override public Builder setCaptureOptionUnpacker(@NonNull CaptureConfig.OptionUnpacker u) { return set(UseCaseConfig.OPTION_CAPTURE_CONFIG_UNPACKER, u); }
        @Override public Builder setSurfaceOccupancyPriority(int priority) { return set(UseCaseConfig.OPTION_SURFACE_OCCUPANCY_PRIORITY, priority); }
        @Override public Builder setZslDisabled(boolean disabled) { return set(UseCaseConfig.OPTION_ZSL_DISABLED, disabled); }
        @Override public Builder setHighResolutionDisabled(boolean disabled) { return set(UseCaseConfig.OPTION_HIGH_RESOLUTION_DISABLED, disabled); }
        @Override public Builder setCaptureType(@NonNull UseCaseConfigFactory.CaptureType type) { return set(UseCaseConfig.OPTION_CAPTURE_TYPE, type); }
        @Override public Builder setStreamUseCase(@NonNull StreamUseCase streamUseCase) { return set(UseCaseConfig.OPTION_STREAM_USE_CASE, streamUseCase); }
    }

    static final class VideoCaptureConfig implements UseCaseConfig<VideoCapture>, ImageOutputConfig {
        private final OptionsBundle config;

        VideoCaptureConfig(OptionsBundle config) {
            this.config = config;
        }

        @NonNull
        @Override
        public Config getConfig() {
            return config;
        }
    }
}
