/*
 * Unchecked exception whose fixed message says that MoeFileInstance.init was not called.
 */
package com.tencent.moe.utils

class MoeFileNotInitException : RuntimeException("MoeFileInstance.init was not called")
