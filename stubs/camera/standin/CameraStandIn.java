/*
 * Stand-in for the phone's camera, a Robolectric shadow of android.hardware.Camera registered
 * for every run in robolectric.properties. Robolectric's own ShadowCamera never calls the
 * autofocus callback and hands takePicture an empty picture; this one focuses at once and takes
 * as its picture the JPEG file that the system property camera.picture names, which is what the
 * camera sees. It also reports zoom up to MAX_ZOOM.
 */
package standin;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	public static final int MAX_ZOOM = 30;

	@RealObject
	private Camera camera;

	@Override
	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("max-zoom") == null) {
			parameters.set("zoom-supported", "true");
			parameters.set("max-zoom", MAX_ZOOM);
			parameters.set("zoom", 0);
		}
		return parameters;
	}

	@Override
	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		callback.onAutoFocus(true, camera);
	}

	@Override
	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (raw != null) {
			raw.onPictureTaken(null, camera);
		}
		if (jpeg != null) {
			try {
				jpeg.onPictureTaken(Files.readAllBytes(Paths.get(System.getProperty("camera.picture"))), camera);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
