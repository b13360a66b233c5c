// Stand-in for Android's VPN system service: a Robolectric shadow of VpnService.Builder, whose own
// Robolectric form can neither check packages nor establish an interface. It records what the app
// configures, checks packages as Android does and hands out a descriptor.
package app.most.phone

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class VpnBuilderShadow {
    @RealObject
    private lateinit var real: VpnService.Builder
    val addresses = mutableListOf<String>()
    val routes = mutableListOf<String>()
    val dnsServers = mutableListOf<String>()
    val allowed = mutableListOf<String>()
    val disallowed = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = real.also { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = real.also { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { dnsServers += address }

    /** Android refuses a builder that mixes allowed and disallowed applications. */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        if (disallowed.isNotEmpty()) throw UnsupportedOperationException("addDisallowedApplication already called")
        installed(packageName)
        return real.also { allowed += packageName }
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        if (allowed.isNotEmpty()) throw UnsupportedOperationException("addAllowedApplication already called")
        installed(packageName)
        return real.also { disallowed += packageName }
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        established = this
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    @Throws(PackageManager.NameNotFoundException::class)
    private fun installed(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    companion object {
        /** The builder of the last interface established. */
        var established: VpnBuilderShadow? = null
    }
}
