// Stand-in for the ilink SDK's native library libc++_shared.so: loaded by IlinkLiveImpl, holds no called native.
