package unnamed

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

// Ed25519 manifest signatures: net.i2p.crypto:eddsa under the names the loader uses.
typealias Ed25519PublicKeySpec = EdDSAPublicKeySpec
typealias Ed25519PublicKey = EdDSAPublicKey
typealias Ed25519Signature = EdDSAEngine

/** A named curve with the name of its digest. */
class SignatureAlgorithm(spec: EdDSANamedCurveSpec) :
    EdDSANamedCurveSpec(spec.name, spec.curve, spec.hashAlgorithm, spec.scalarOps, spec.b) {
    val digestAlgorithm: String get() = hashAlgorithm
}

object SignatureAlgorithms {
    fun forName(name: String): SignatureAlgorithm = SignatureAlgorithm(EdDSANamedCurveTable.getByName(name))
}
