// Stand-in for the ilink SDK's native library libilink_log_uploader.so: loaded by IlinkLiveImpl, holds no called native.
