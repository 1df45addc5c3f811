// Stand-in for androidx.camera.core.VideoCapture of CameraX 1.0, which the served CameraX (1.5.3) no longer has
// (it has only androidx.camera.video.VideoCapture, another API); written from its caller DevilCameraActivity.
// It is a UseCase, so ProcessCameraProvider.bindToLifecycle takes it as the code passes it. It has no encoder:
// startRecording reports onError through the callback, as the real one does when it cannot record.
package androidx.camera.core;

import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageOutputConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;

import java.io.File;
import java.util.concurrent.Executor;

public class VideoCapture extends UseCase {

    private static final Config.Option<CameraSelector> OPTION_CAMERA_SELECTOR =
            Config.Option.create("camerax.core.videoCapture.cameraSelector", CameraSelector.class);
    private static final Config.Option<Integer> OPTION_BIT_RATE =
            Config.Option.create("camerax.core.videoCapture.bitRate", int.class);

    /** CameraX 1.0's VideoCapture.ERROR_INVALID_CAMERA. */
    private static final int ERROR_INVALID_CAMERA = 5;

    VideoCapture(VideoCaptureConfig config) {
        super(config);
    }

    /**
     * The stand-in is never attached to a camera (see getUseCaseConfigBuilder), so nothing is
     * recorded: the callback gets onError(ERROR_INVALID_CAMERA) on the executor, as CameraX 1.0
     * reports a recording asked of an unbound use case.
     */
    public void startRecording(@NonNull OutputFileOptions outputFileOptions, @NonNull Executor executor,
                               @NonNull final OnVideoSavedCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(ERROR_INVALID_CAMERA, "Not bound to a Camera", null);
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
     * CameraX asks for this only when it attaches the use case to a real camera. The stand-in has
     * no encoder and no surface to attach, so it refuses; on this host there is no camera, and
     * bindToLifecycle fails at the camera lookup before it gets here.
     */
    @NonNull
    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(@NonNull Config config) {
        throw new UnsupportedOperationException("The VideoCapture stand-in cannot be attached to a camera");
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull OutputFileResults outputFileResults);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }

    public static final class OutputFileResults {
    }

    public static final class OutputFileOptions {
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

    /** Keeps the settings as the use case's options, like the other CameraX builders. */
    public static final class Builder {
        private final MutableOptionsBundle options = MutableOptionsBundle.create();

        @NonNull
        public Builder setTargetRotation(int rotation) {
            options.insertOption(ImageOutputConfig.OPTION_TARGET_ROTATION, rotation);
            return this;
        }

        @NonNull
        public Builder setCameraSelector(@NonNull CameraSelector cameraSelector) {
            options.insertOption(OPTION_CAMERA_SELECTOR, cameraSelector);
            return this;
        }

        @NonNull
        public Builder setTargetAspectRatio(int aspectRatio) {
            options.insertOption(ImageOutputConfig.OPTION_TARGET_ASPECT_RATIO, aspectRatio);
            return this;
        }

        @NonNull
        public Builder setBitRate(int bitRate) {
            options.insertOption(OPTION_BIT_RATE, bitRate);
            return this;
        }

        @NonNull
        public Builder setMaxResolution(@NonNull Size resolution) {
            options.insertOption(ImageOutputConfig.OPTION_MAX_RESOLUTION, resolution);
            return this;
        }

        @NonNull
        public VideoCapture build() {
            return new VideoCapture(new VideoCaptureConfig(OptionsBundle.from(options)));
        }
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
