/*
 * Stand-in for the phone's memory-mapped reader of APK files (android.util.apk.MemoryMappedFileDataSource),
 * which the package manager's signature check (APK Signature Scheme v2/v3) uses to digest the file. On a
 * JVM its Android-only mapped buffer can't be built (IllegalAccessError on java.nio.DirectByteBuffer), so
 * this shadow reads the same byte range with a file channel and hands it to the same digester. With it,
 * the real PackageManager.getPackageArchiveInfo(path, GET_SIGNING_CERTIFICATES) verifies and reports the
 * signers of a v2/v3-signed APK. ApkFileShadow.NotIncFs answers that the file is not on Android's
 * incremental file system (the real check reads FileDescriptor's hidden field, closed to Robolectric on
 * JDK 17). ApkFileShadow.RealSigners gives SigningInfo back its own getters: Robolectric's ShadowSigningInfo
 * answers only what its setSignatures was given, so a parsed archive would show no signers. Registered
 * with @Config(shadows = [ApkFileShadow::class, ApkFileShadow.NotIncFs::class, ApkFileShadow.RealSigners::class]).
 */
package ovh.ggboard.montre.stubs

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/** Lecture d'une tranche d'APK sans mmap, pour la vérification de signature. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ApkFileShadow {
    @RealObject private lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(
        @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") md: Any, offset: Long, size: Int,
    ) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buf = ByteBuffer.allocate(size)
        // Le FileInputStream n'est pas fermé : le descripteur appartient à l'appelant.
        val ch = FileInputStream(fd).channel
        while (buf.hasRemaining()) if (ch.read(buf, start + buf.position()) < 0) break
        buf.flip()
        md.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(md, buf)
    }

    /** Un fichier du cache de l'appli n'est pas sur IncFS. */
    @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
    class NotIncFs {
        companion object {
            @JvmStatic @Implementation fun isIncrementalFileFd(fd: FileDescriptor?): Boolean = false
        }
    }

    /** SigningInfo tel qu'Android le calcule (sans l'ombre de Robolectric). */
    @Implements(android.content.pm.SigningInfo::class)
    class RealSigners
}
