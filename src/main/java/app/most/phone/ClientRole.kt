/*
 * Saves the given client role in PairingStore under "client-role".
 */
package app.most.phone

import android.content.Context

object ClientRole {
    fun set(context: Context, role: String) = PairingStore.saveValue(context, "client-role", role)
}
