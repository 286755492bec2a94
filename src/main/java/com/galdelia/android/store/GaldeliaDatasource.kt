package com.galdelia.android.store

/** Where the SDK keeps its data; the user profile is stored as JSON under userProfileData. */
interface GaldeliaDatasource {
    var userProfileData: String?
}
