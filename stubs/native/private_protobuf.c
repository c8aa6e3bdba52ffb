// Stand-in for the ilink SDK's native library libprivate_protobuf.so: loaded by IlinkLiveImpl, holds no called native.
