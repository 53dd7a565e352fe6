// Stand-in for the host's VPN framework (Robolectric has none): the JVM parses addresses, per-app
// calls skip the package check (the allowed ones are recorded), establish() hands back a pipe's end as the TUN
// descriptor.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.net.InetAddress

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = builder.addAddress(InetAddress.getByName(address), prefix)

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = builder.addRoute(InetAddress.getByName(address), prefix)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addAllowedApplication(name: String) = builder.also { allowed += name }

    /**
     * The name is ignored and not recorded; Android leaves that app out of the VPN and throws for
     * an unknown package.
     */
    @Implementation
    fun addDisallowedApplication(name: String) = builder

    /**
     * Android returns the TUN device, or null before the app is prepared; no packet ever arrives
     * on this pipe.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]

    companion object {
        /** The apps builders were told to take in, as the host would apply them; tests clear it. */
        val allowed = mutableListOf<String>()
    }
}
