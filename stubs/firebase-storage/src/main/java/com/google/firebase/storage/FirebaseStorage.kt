// A stand-in for Firebase Storage that stores the bytes on the server stand-in: putFile() posts the
// file to api/uploads and downloadUrl is the URL the server answers with. Only the members the app
// calls are here.
package com.google.firebase.storage

import android.content.Context
import com.google.firebase.FirebaseApp
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class FirebaseStorage private constructor(internal val context: Context, internal val bucket: String?) {

    val reference: StorageReference
        get() = StorageReference(this, "")

    companion object {
        internal val executor: ExecutorService = Executors.newCachedThreadPool()

        @Volatile private var instance: FirebaseStorage? = null

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance ?: synchronized(this) {
            instance ?: FirebaseApp.getInstance().let { app ->
                FirebaseStorage(app.applicationContext, app.options.storageBucket).also { instance = it }
            }
        }
    }
}
