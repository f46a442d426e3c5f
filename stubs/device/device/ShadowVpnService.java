package device;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's VPN: Robolectric's VpnService shadow, with protect(int) answering true
 * as its protect(Socket) already does.
 */
@Implements(VpnService.class)
public class ShadowVpnService extends org.robolectric.shadows.ShadowVpnService {

	/**
	 * Always answers true and protects nothing, while the platform's protect(int) keeps the
	 * socket's traffic out of the VPN and can return false.
	 */
	@Implementation
	protected boolean protect(int socket) {
		return true;
	}
}
