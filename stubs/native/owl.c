// Stand-in for the ilink SDK's native library libowl.so: loaded by IlinkLiveImpl, holds no called native.
