(function () {
  if (window.IlinkJSBridge) return;
  var seq = 0, callbacks = {}, listeners = {};
  window.IlinkJSBridge = {
    invoke: function (api, params, callback) {
      var id = ++seq;
      if (callback) callbacks[id] = callback;
      IlinkJSCore.invoke(api, id, JSON.stringify(params || {}));
      return id;
    },
    on: function (event, listener) { listeners[event] = listener; },
    _callback: function (id, ret) {
      var cb = callbacks[id];
      delete callbacks[id];
      if (!cb) return;
      try { ret = JSON.parse(ret); } catch (e) {}
      cb(ret);
    },
    _event: function (event, data) {
      var listener = listeners[event];
      if (listener) listener(data);
    }
  };
  document.dispatchEvent(new Event('IlinkJSBridgeReady'));
})();
