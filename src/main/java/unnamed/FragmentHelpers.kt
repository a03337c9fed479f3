/*
 * Supplies small contracts and helpers: an encrypt/decrypt interface, a typed bundle accessor,
 * memberless markers, combinators over Apache Commons Lang's failable long predicates and int
 * consumers, and a media-source factory whose fallback always throws. Combined predicates test
 * nothing until their own test is called, and getExtension reads only a URI's last path segment.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Handler
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.upstream.TransferListener
import org.apache.commons.lang3.function.FailableIntConsumer
import org.apache.commons.lang3.function.FailableLongPredicate

/*
 * Names that the Java library fragments of this package (CryptoHelper, ExpressionNode,
 * ComposedLongPredicate, FailableIntConsumers, MediaSourceResolver, PersistableBundleStore,
 * ResultCallback, TypedCallback) use and no served library offers.
 */

/** Hawk's encryption contract (package-private in Hawk). */
interface Encryptor {
    fun init(): Boolean

    @Throws(Exception::class)
    fun encrypt(key: String, value: String): String

    @Throws(Exception::class)
    fun decrypt(key: String, value: String): String
}

/** OneSignal's bundle wrapper contract. */
interface BundleAdapter<T> {
    fun getBundle(): T
    fun containsKey(key: String): Boolean
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun getInt(key: String): Int?
    fun getLong(key: String): Long?
    fun getString(key: String): String?
    fun putLong(key: String, value: Long?)
    fun putString(key: String, value: String?)
}

interface Expression
interface ExpressionType<T>
interface BaseCallback<T>
interface ErrorInfo
interface QueryResult
interface ResultItem

object FailableLongPredicates {
    /**
     * Wraps both predicates in a ComposedLongPredicate; neither is tested until the result's test
     * runs.
     */
    @JvmStatic
    fun and(first: FailableLongPredicate<*>, second: FailableLongPredicate<*>): FailableLongPredicate<*> =
        ComposedLongPredicate(first, second)

    /**
     * Each test calls the original anew, so any exception it throws passes straight through the
     * negation.
     */
    @JvmStatic
    fun negate(predicate: FailableLongPredicate<*>): FailableLongPredicate<*> =
        FailableLongPredicate<Throwable> { !predicate.test(it) }

    /**
     * Short-circuits: second is tested only when first returns false.
     */
    @JvmStatic
    fun or(first: FailableLongPredicate<*>, second: FailableLongPredicate<*>): FailableLongPredicate<*> =
        FailableLongPredicate<Throwable> { first.test(it) || second.test(it) }

    /**
     * Also short-circuits: when first returns false, second is not tested, so its side effects and
     * exceptions are skipped for that value.
     */
    @JvmStatic
    fun testComposed(first: FailableLongPredicate<*>, second: FailableLongPredicate<*>, value: Long): Boolean =
        first.test(value) && second.test(value)
}

class ComposedIntConsumer(private val first: FailableIntConsumer<*>, private val second: FailableIntConsumer<*>) :
    FailableIntConsumer<Throwable> {
    /**
     * Holds no state beyond the two consumers; each accept delegates to
     * FailableIntConsumers.acceptBoth with them and the value.
     */
    override fun accept(value: Int) = FailableIntConsumers.acceptBoth(first, second, value)
}

/** Builds the media source of one kind of URI (ExoMedia's media source builder). */
interface ExtractorFactory {
    fun create(context: Context, uri: Uri, userAgent: String, handler: Handler, listener: TransferListener?): MediaSource
}

/** The factory for URIs no registered kind claims; there is no player engine behind it. */
class FallbackExtractorFactory : ExtractorFactory {
    /**
     * Throws for every URI, so any path that reaches this factory ends in
     * UnsupportedOperationException.
     */
    override fun create(context: Context, uri: Uri, userAgent: String, handler: Handler, listener: TransferListener?): MediaSource =
        throw UnsupportedOperationException()
}

/** The registered kinds of media URI; none is registered. */
object FormatRegistry {
    /**
     * Created by emptyList, so iterating it runs zero times.
     */
    @JvmField
    val formats: List<MediaSourceResolver.SourceType> = emptyList()
}

/**
 * e.g. a last segment "ep1.m3u8" gives "m3u8", "video" gives "", and a URI with no path segment
 * gives null; a query string is not part of the segment.
 */
object MediaUriUtils {
    /** The text after the last dot of the URI's last path segment, "" without one. */
    @JvmStatic
    fun getExtension(uri: Uri): String? = uri.lastPathSegment?.substringAfterLast('.', "")
}
