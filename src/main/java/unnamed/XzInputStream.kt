package unnamed

/** The XZ decoder XzModule reads with: xz-java's. */
typealias XzInputStream = org.tukaani.xz.XZInputStream
