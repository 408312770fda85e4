/* The page side of the web view bridge: injected into every page when it has loaded, before the
 * app's ready script. It keeps what the page defined on LONGRANGE (onReady, onScriptingDataSet,
 * onGoBack, onGoForward, onRefresh, ConsumeSysBackButton) and talks to the app through _JSInterface. */
(function () {
  var LR = window.LONGRANGE = window.LONGRANGE || {};
  var B = window.ObvaviaDeviceBridge = window.ObvaviaDeviceBridge || { _callbacks: {}, _lastId: 0 };

  /* Called by the app when the page has loaded; jsArgs are the args of the window opener, if any. */
  LR._executeOnLongRangeReady = function (a) {
    LR.isReady = true;
    LR.jsArgs = a ? a.jsArgs : undefined;
    if (typeof LR.onReady == 'function') LR.onReady(LR.jsArgs);
  };
  /* Called by the app when the element's scripting data has changed. */
  LR._executeOnScriptingDataSet = function () {
    if (typeof LR.onScriptingDataSet == 'function') LR.onScriptingDataSet();
  };
  LR.getUserData = function () { return _JSInterface.getUserData(); };
  LR.setUserData = function (data) { _JSInterface.setUserData(String(data)); };
  LR.getLocalFileUrl = function (name) { return _JSInterface.getLocalFileUrl(name); };
  /* Opens url in a new window; options: params (the window parameters' id), target ("_blank" or
   * "_self") and args ({mode: "winopener", args: {...}} hands args to the opened page's onReady). */
  LR.openWindow = function (url, options) {
    var o = options || {};
    _JSInterface.openWindow(JSON.stringify({ url: url, params: o.params, target: o.target, args: o.args }));
  };

  /* Asks a device handler (e.g. "camera") to run method with params; callback(status, result)
   * gets "success", "fail" or "cancelled" and the handler's result. */
  B.execute = function (handler, method, params, callback) {
    var id = String(++B._lastId);
    B._callbacks[id] = callback;
    _JSInterface.execute(handler, method, JSON.stringify(params || {}), id);
  };
  B.x_answer = function (id, status, result) {
    var callback = B._callbacks[id];
    delete B._callbacks[id];
    if (callback) callback(status, result);
  };
  /* Runs a page function for the app ({fn: "a.b", args: [...], context: n}) and answers with
   * {"result": value} or {"error": message}, waiting for a returned promise. */
  B.x_executeFunction = function (call) {
    function answer(o) { _JSInterface.executeFunctionFinished(JSON.stringify(o), String(call.context)); }
    try {
      var owner = window, f = window;
      call.fn.split('.').forEach(function (name) { owner = f; f = f[name]; });
      var r = f.apply(owner, call.args);
      if (r && typeof r.then == 'function')
        r.then(function (v) { answer({ result: v }); }, function (e) { answer({ error: String(e) }); });
      else
        answer({ result: r });
    } catch (e) {
      answer({ error: String(e) });
    }
  };
})();
