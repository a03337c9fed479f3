/*
 * Defines a pluggable factory for package views, registered as a module capability under key.
 * DefaultImpl builds a LazyPackageViewDescriptorImpl from the module, package name and storage
 * manager, and never returns null, although the interface allows null.
 */
package unnamed

import kotlin.reflect.jvm.internal.impl.descriptors.ModuleCapability
import kotlin.reflect.jvm.internal.impl.descriptors.impl.LazyPackageViewDescriptorImpl
import kotlin.reflect.jvm.internal.impl.descriptors.impl.ModuleDescriptorImpl
import kotlin.reflect.jvm.internal.impl.descriptors.PackageViewDescriptor
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.storage.StorageManager

interface PackageViewFactory {
    fun createPackageView(
        module: ModuleDescriptorImpl, fqName: FqName,
        storageManager: StorageManager
    ): PackageViewDescriptor?

    object DefaultImpl : PackageViewFactory {
        override fun createPackageView(module: ModuleDescriptorImpl, fqName: FqName,
                                       storageManager: StorageManager): PackageViewDescriptor {
            return LazyPackageViewDescriptorImpl(module, fqName, storageManager)
        }
    }
    companion object {
        /**
         * Every lookup through key shares this one capability, named by a fixed string.
         */
        private val KEY = ModuleCapability<PackageViewFactory>("PackageViewDescriptorFactory")
        val key: ModuleCapability<PackageViewFactory>
            get() = KEY
    }
}
