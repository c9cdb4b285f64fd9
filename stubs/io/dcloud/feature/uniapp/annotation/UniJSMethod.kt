// Stand-in for the uni-app runtime: marks the methods that JS may call.
package io.dcloud.feature.uniapp.annotation

@Retention(AnnotationRetention.RUNTIME)
annotation class UniJSMethod
