(function () {
    if (window.WxGameJsCoreBridge) return;
    var callbacks = {}, nextId = 1, listeners = [];
    window.WxGameJsCoreBridge = {
        // api: an SDK call of WxGameJsBridge.invoke; callback(result) gets its answer
        invoke: function (api, params, callback) {
            var id = nextId++;
            if (callback) callbacks[id] = callback;
            WxGameJsBridge.invoke(api, JSON.stringify(params || {}), id);
        },
        invokeGame: function (message) {
            WxGameJsBridge.invokeGame(typeof message === 'string' ? message : JSON.stringify(message));
        },
        onMessage: function (listener) {
            listeners.push(listener);
        },
        messageHandler: function (message) {
            listeners.forEach(function (listener) { listener(message); });
        },
        invokeCallbackHandler: function (id, result) {
            var callback = callbacks[id];
            delete callbacks[id];
            if (callback) callback(result);
        }
    };
    document.dispatchEvent(new Event('WxGameJsCoreBridgeReady'));
})();
