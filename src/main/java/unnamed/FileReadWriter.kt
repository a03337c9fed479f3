/*
 * Declares an empty open class that subclasses can extend.
 */
package unnamed

open class FileReadWriter
