// Stand-in for the ilink SDK's native library libilink_tdi.so: loaded by IlinkLiveImpl, holds no called native.
