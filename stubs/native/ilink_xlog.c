// Stand-in for the ilink SDK's native library libilink_xlog.so: loaded by IlinkLiveImpl, holds no called native.
