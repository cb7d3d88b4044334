/*
 * Downloads a content manifest, per-version exports and per-version image folders from an S3
 * bucket, and loads an export into the local question caches. The `create` factory builds the S3
 * client and transfer manager from Cognito-backed credentials and fills every lateinit field, so
 * an instance is usable only through it. Every S3 key is built under `cloudFolder`. Each download
 * goes to a file and blocks until done, then the file is read with Okio, decrypted where needed,
 * and parsed with Moshi. All public methods wrap this blocking work in `defer`, so nothing runs
 * until subscription, and it then runs on the subscribing thread.
 */
package com.cyriro.update

import android.content.Context
import com.amazonaws.ClientConfiguration
import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager
import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.amazonaws.services.s3.AmazonS3
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.amazonaws.services.s3.model.AmazonS3Exception
import com.amazonaws.services.s3.model.ListObjectsV2Result
import com.amazonaws.services.s3.model.S3ObjectSummary
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient
import com.parse.ParseObject
import com.cyriro.App
import com.cyriro.account.ExportDecryptor
import com.cyriro.account.ImageDirectory
import com.cyriro.account.VersionDiffer
import com.cyriro.analytics2.TransferImagesJob
import com.cyriro.ceh.R
import com.cyriro.data.store.AccountManager
import com.cyriro.data.store.QuestionCache
import com.cyriro.data.store.QuestionMetricsCache
import com.cyriro.shared.Export
import com.cyriro.shared.json.MoshiProvider
import io.reactivex.Completable
import io.reactivex.Single
import okio.buffer
import okio.source
import timber.log.Timber
import java.io.File
import java.util.Date
import java.util.HashMap

/**
 * Contains methods for downloading the latest question set manifest, exports, and images.
 */
class ContentUpdater private constructor() {
    /**
     * Guards `manifest`, so concurrent `fetchManifest` subscribers do not download it twice.
     */
    private val lock = Any()
    private lateinit var s3Client: AmazonS3
    private lateinit var transferManager: TransferManager
    /**
     * Prefix for every key: `<cloudFolder>/manifest.json`, `<cloudFolder>/<version>/export.json`
     * and `<cloudFolder>/<version>/images`.
     */
    private var cloudFolder = ""
    /**
     * Cached manifest; null means it has not been loaded yet, or a forced fetch has cleared it.
     */
    private var manifest: VersionManifest? = null
    private lateinit var contentBucket: String

    private lateinit var context: Context

    /**
     * Downloads `<cloudFolder>/<version>/export.json` into a fixed cache file that each call
     * overwrites, reads it whole as UTF-8, decrypts it and parses an `Export`. If the JSON parses
     * to null, `!!` throws, and `defer` turns that into an error of the Single.
     */
    private fun loadExport(version: String): Single<Export> {
        return Single.defer<Export> {
            val exportPath = cloudFolder + "/" + version + "/export.json"
            val localFile = File(context.cacheDir, "export.json")
            // `waitForCompletion` blocks until the file is fully written, so the read below sees
            // the whole export; a failed transfer throws here instead.
            transferManager.download(contentBucket, exportPath, localFile).waitForCompletion()
            val source = localFile.source().buffer()
            val exportString = source.readUtf8()
            source.close()

            val decryptedExport = ExportDecryptor.decrypt(exportString)
            val adapter = MoshiProvider.moshi.adapter(Export::class.java)
            val export = adapter.fromJson(decryptedExport)!!

            Single.just(export)
        }
    }

    fun fetchManifest(force: Boolean = false): Single<VersionManifest> {
        return Single.defer {
            // The lock is held across the download, so a second caller waits and then takes the
            // cached result.
            synchronized(lock, {
                // With `force`, the cache is dropped and the manifest is always fetched again.
                if (force) {
                    manifest = null
                }

                if (manifest != null) {
                    return@defer Single.just(manifest)
                }

                val exportPath = cloudFolder + "/manifest.json"
                Timber.d("Remote Path: $exportPath")
                val localFile = File(context.cacheDir, "manifest.json")
                transferManager.download(contentBucket, exportPath, localFile).waitForCompletion()

                // Create a BufferedSource using Okio by opening an InputStream on the File
                val source = localFile.source().buffer()
                val manifestString = source.readUtf8()
                source.close()

                val adapter = MoshiProvider.moshi.adapter(VersionManifest::class.java)
                // Stored before returning, so later non-forced calls skip the network.
                manifest = adapter.fromJson(manifestString)!!

                return@defer Single.just(manifest)
            })
        }
    }

    /**
     * Loads the export before touching anything local, so a failed download leaves the caches as
     * they were. It then clears the local questions and pinned metrics, reloads both from the
     * export and runs a sync. The version is saved to the profile only after every step has
     * succeeded.
     */
    fun importVersion(version: String): Completable {
        return Completable.defer {
            val export = loadExport(version).blockingGet()
            QuestionCache.clearLocalQuestions()
            QuestionMetricsCache.clearPinned()
            val examData = QuestionCache.loadFromExport(export, true).blockingGet()
            QuestionMetricsCache.replaceWithQuestions(examData.questions)
            App.instance.syncManager.runSyncTasksAsync().blockingAwait()

            val metadata = AccountManager.appMetadata!!
            metadata.currentContentVersion = version
            AccountManager.saveProfile(metadata)

            Completable.complete()
        }
    }

    /**
     * Runs the same sequence as `importVersion`, but also schedules the image transfer, unpins
     * "QuestionMetrics" through Parse and runs a synchronous sync after clearing. A 404 from S3,
     * for example a version with no export.json, does not fail the Completable. Instead it records
     * the version of the currently cached set through `cacheAppMetadata` rather than
     * `saveProfile`. Any other exception is rethrown as an error.
     */
    fun importVersionSafely(version: String): Completable {
        return Completable.defer {
            try {
                val export = loadExport(version).blockingGet()
                // Scheduled only after the export has downloaded, so a 404 never schedules images.
                TransferImagesJob.schedule(version)

                ParseObject.unpinAll("QuestionMetrics")

                QuestionCache.clearLocalQuestions()
                App.instance.syncManager.runSyncTasks()
                val examData = QuestionCache.loadFromExport(export, true).blockingGet()
                QuestionMetricsCache.replaceWithQuestions(examData.questions)
                App.instance.syncManager.runSyncTasksAsync().blockingAwait()

                val metadata = AccountManager.appMetadata!!
                metadata.currentContentVersion = version
                AccountManager.saveProfile(metadata)
            } catch (e: Exception) {
                // A 404 can come only from `loadExport`, before any cache has been cleared, so the
                // existing questions are still present when their version is read back.
                if (e is AmazonS3Exception && e.statusCode == 404) {
                    val metadata = AccountManager.appMetadata!!
                    metadata.currentContentVersion = QuestionCache.fetchCurrentSet().blockingGet().version
                    AccountManager.cacheAppMetadata(metadata)
                } else {
                    throw e
                }
            }

            Completable.complete()
        }
    }

    /**
     * Refreshes the local sync state, then loads the export into the question and metrics caches
     * without clearing them first. If `VersionDiffer` reports a positive difference between the
     * config and the stored metadata, it prefetches unanswered metrics with that difference. The
     * version is saved and the image transfer scheduled last.
     */
    fun activateVersion(version: String): Completable {
        return Completable.defer {
            val export = loadExport(version).blockingGet()

            App.instance.syncManager.refreshLocal().ignoreElement().blockingAwait()
            val examData = QuestionCache.loadFromExport(export, true).blockingGet()
            QuestionMetricsCache.replaceWithQuestions(examData.questions)

            val config = App.instance.config
            val appMetadata = AccountManager.appMetadata!!
            val versionDiff = VersionDiffer.diff(config, appMetadata)
            // A zero or negative difference skips the prefetch.
            if (versionDiff > 0) {
                QuestionMetricsCache.prefetchUnanswered(versionDiff).blockingGet()
            }

            appMetadata.currentContentVersion = version
            AccountManager.saveProfile(appMetadata)

            TransferImagesJob.schedule(version)
            Completable.complete()
        }
    }

    /**
     * Mirrors the remote images of a version into the local image directory, matching files by
     * name alone. New names are downloaded, older local copies are overwritten and local files
     * with no remote match are deleted. A single `listObjectsV2` call supplies the remote side, so
     * only the keys that call returns take part.
     */
    fun syncImages(version: String): Completable {

        return Completable.defer {
            val remotePath = "$cloudFolder/$version/images"
            val imageDir = ImageDirectory.getImageDirectory(context)
            val imageResult = s3Client.listObjectsV2(contentBucket, remotePath)
            Timber.d("Found ${imageResult.keyCount} remote images")

            val localImages: HashMap<String, File> = indexLocalImages(imageDir)
            val remoteImages: HashMap<String, S3ObjectSummary> = summarizeRemote(imageResult)

            // For example, the key `.../images/set1/a.png` becomes the name "a.png"; with no local
            // "a.png", it is written to `<imageDir>/set1/a.png`.
            for (imageName in remoteImages.keys) {
                val localImage: File? = localImages[imageName]
                val remoteImage: S3ObjectSummary = remoteImages[imageName]!!
                val shouldDownload: Boolean
                if (localImage == null) {
                    Timber.d("New image: $imageName needs a fresh download")
                    downloadTo(imageDir, imageName, remoteImage)
                    // `downloadTo` has already fetched it, so the shared download step below is
                    // skipped.
                    shouldDownload = false
                } else {
                    val localLastModifiedDate = Date(localImage.lastModified())
                    // A local modification time earlier than the remote `LastModified` triggers a
                    // re-download to the existing local path, whatever folder that file sits in.
                    if (localLastModifiedDate.before(remoteImage.lastModified)) {
                        Timber.d("Image has been modified more recently. Downloading $imageName")
                        shouldDownload = true
                    } else {
                        Timber.d("Image $imageName was not modified")
                        shouldDownload = false
                    }
                }
                if (shouldDownload) {
                    download(remoteImage.key, localImage!!)
                }

            }

            // Because matching is by file name across all subfolders, a local file survives if any
            // remote key ends in the same name. If the remote listing is empty, every indexed
            // local image is deleted.
            for (imageName in localImages.keys) {
                if (!remoteImages.containsKey(imageName)) {
                    Timber.d("Deleting now obsolete image $imageName")
                    localImages[imageName]!!.delete()
                }
            }

            Completable.complete()
        }
    }

    /**
     * Takes the last segment of the key after dropping trailing empty segments, so "x/y/" gives
     * "y".
     */
    private fun getFileName(remoteImage: S3ObjectSummary): String {
        val keyParts = remoteImage.key.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return keyParts[keyParts.size - 1]
    }

    /**
     * Takes the second-to-last segment, so "images/set1/a.png" gives "set1". A key with a single
     * segment makes the index negative and throws.
     */
    private fun getFolderName(remoteImage: S3ObjectSummary): String {
        val keyParts = remoteImage.key.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return keyParts[keyParts.size - 2]
    }

    /**
     * A null result, null summaries or empty summaries all give an empty map. When two keys share
     * a file name, the later one in the listing replaces the earlier.
     */
    private fun summarizeRemote(imageResult: ListObjectsV2Result?): HashMap<String, S3ObjectSummary> {
        if (imageResult == null) {
            return HashMap()
        }

        if (imageResult.objectSummaries == null) {
            return HashMap()
        }

        if (imageResult.objectSummaries.isEmpty()) {
            return HashMap()
        }

        val result = HashMap<String, S3ObjectSummary>()
        for (remoteImage in imageResult.objectSummaries) {
            result.put(getFileName(remoteImage), remoteImage)
        }
        return result
    }

    /**
     * Indexes exactly two levels: each subdirectory of `imageDir`, then the plain files inside it.
     * Files directly in `imageDir` and deeper folders are ignored, and a repeated name keeps the
     * last one seen.
     */
    private fun indexLocalImages(imageDir: File?): HashMap<String, File> {
        if (imageDir == null) {
            return HashMap()
        }
        if (imageDir.listFiles() == null) {
            return HashMap()
        }
        val result = HashMap<String, File>()
        val files = imageDir.listFiles()
        val validDirectories = ArrayList<File>()
        for (file in files) {
            // `list()` returns null for entries that are not directories, which filters them out
            // here.
            if (file.list() != null) {
                validDirectories.add(file)
            }
        }

        for (questionSetDirectory in validDirectories) {
            for (image in questionSetDirectory.listFiles()) {
                if (!image.isDirectory) {
                    result.put(image.name, image)
                }
            }
        }

        return result
    }

    /**
     * Creates the folder named by the key's parent segment (`mkdirs` does nothing if it already
     * exists) and an empty target file, which the download then fills.
     */
    private fun downloadTo(imageDir: File?, imageName: String, remoteImage: S3ObjectSummary) {
        val containingFolder = File(imageDir, getFolderName(remoteImage))
        containingFolder.mkdirs()
        val file = File(containingFolder, imageName)
        file.createNewFile()
        download(remoteImage.key, file)
    }

    /**
     * Blocks the calling thread until the transfer finishes, or throws if it fails.
     */
    private fun download(key: String, file: File) {
        val download = transferManager.download(contentBucket, key, file)
        download.waitForCompletion()
    }

    companion object {
        /**
         * The private constructor makes this the only way to get an instance; it sets `s3Client`,
         * `transferManager`, `cloudFolder`, `context` and `contentBucket`, which the other methods
         * need before use. The identity and STS clients start from anonymous credentials, and the
         * caching provider uses them to obtain the credentials that sign S3 requests.
         */
        fun create(context: Context, cloudFolder: String): ContentUpdater {
            // Cognito Identity, STS and S3 endpoints come from settings (R.string.aws_*_endpoint)
            val identityClient = AmazonCognitoIdentityClient(AnonymousAWSCredentials(), ClientConfiguration())
            identityClient.setEndpoint(context.getString(R.string.aws_cognito_endpoint))
            val stsClient = AWSSecurityTokenServiceClient(AnonymousAWSCredentials(), ClientConfiguration())
            stsClient.setEndpoint(context.getString(R.string.aws_sts_endpoint))
            val provider = CognitoCachingCredentialsProvider(context,
                    "YOUR_AWS_ACCOUNT_ID",
                    "us-east-1:YOUR_IDENTITY_POOL_ID",
                    "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE",
                    "arn:aws:iam::YOUR_AWS_ACCOUNT_ID:role/YOUR_UNAUTH_ROLE",
                    identityClient, stsClient)
            val result = ContentUpdater()
            result.s3Client = AmazonS3Client(provider)
            result.s3Client.setRegion(Region.getRegion(Regions.US_EAST_1))
            result.s3Client.setEndpoint(context.getString(R.string.aws_s3_endpoint))
            // Path-style access puts the bucket name in the URL path rather than the host name,
            // which suits a custom endpoint.
            result.s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build())
            result.transferManager = TransferManager(result.s3Client)
            result.cloudFolder = cloudFolder
            result.context = context
            // Every download and listing in this class goes against this one bucket.
            result.contentBucket = context.getString(R.string.content_bucket)
            return result
        }
    }
}
