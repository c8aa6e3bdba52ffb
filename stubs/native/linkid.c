// Stand-in for the ilink SDK's native library liblinkid.so: loaded by IlinkLiveImpl, holds no called native.
