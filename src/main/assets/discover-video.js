(function () {
  // Run by WebVideoFinder every 1.5 s; the value is a JSON string: {urls, frames, framesAmbiguous,
  // ambiguous, protected}. Priorities run from 1 to 8, the strongest evidence highest.
  var result = { urls: [], frames: [], framesAmbiguous: false, ambiguous: false, "protected": false };
  var index = {};
  function absolute(value) {
    try { return value ? new URL(value, location.href).href : ""; } catch (e) { return ""; }
  }
  function add(value, priority) {
    var url = absolute(value);
    if (!/^https?:\/\//i.test(url) || url.length > 4096) return;
    if (index.hasOwnProperty(url)) {
      var known = result.urls[index[url]];
      if (priority > known.priority) known.priority = priority;
    } else if (result.urls.length < 24) {
      index[url] = result.urls.length;
      result.urls.push({ url: url, priority: priority });
    }
  }
  if (!window.__tvlinksEme) {
    // An "encrypted" event does not bubble, but a capturing listener on the document sees it.
    window.__tvlinksEme = { seen: false };
    document.addEventListener("encrypted", function () { window.__tvlinksEme.seen = true; }, true);
  }
  if (window.__tvlinksEme.seen) result["protected"] = true;

  // The page itself and its same-origin frames.
  var documents = [document];
  var frames = [];
  var iframes = document.querySelectorAll("iframe");
  for (var i = 0; i < iframes.length; i++) {
    try { if (iframes[i].contentDocument) documents.push(iframes[i].contentDocument); } catch (e) {}
    var src = absolute(iframes[i].src || iframes[i].getAttribute("data-src"));
    var address = src ? new URL(src) : null;
    // Only VK video embeds count as player frames; VkVideo.target checks them strictly.
    if (address && /^https?:$/.test(address.protocol) && /(^|\.)(vk\.com|vk\.ru|vkvideo\.ru)$/i.test(address.hostname)
        && (address.pathname === "/video_ext.php" || /^\/(video|clip)-?\d+_\d+/.test(address.pathname)
            || /[?&]z=(video|clip)-?\d+_\d+/.test(address.search))
        && frames.indexOf(src) < 0) frames.push(src);
  }
  result.frames = frames.slice(0, 8);
  result.framesAmbiguous = frames.length > 8;

  // Videos with a source; the main one has the largest visible area, doubled while it plays.
  var videos = [];
  for (var d = 0; d < documents.length; d++) {
    var found = documents[d].querySelectorAll("video");
    for (var j = 0; j < found.length; j++) {
      var video = found[j];
      if (video.mediaKeys) result["protected"] = true;
      var sources = [];
      if (video.currentSrc) sources.push(video.currentSrc);
      if (video.getAttribute("src")) sources.push(absolute(video.getAttribute("src")));
      var children = video.querySelectorAll("source[src]");
      for (var k = 0; k < children.length; k++) sources.push(absolute(children[k].getAttribute("src")));
      if (!sources.length) continue;
      var box = video.getBoundingClientRect();
      var playing = !video.paused && !video.ended;
      videos.push({ element: video, sources: sources, playing: playing,
        weight: Math.max(0, box.width) * Math.max(0, box.height) * (playing ? 2 : 1) });
    }
  }
  videos.sort(function (a, b) { return b.weight - a.weight; });
  var main = videos[0];
  for (var v = 0; v < videos.length; v++) {
    var item = videos[v];
    // Another video weighing more than half the main one, with none of its sources.
    if (item !== main && item.weight * 2 > main.weight
        && !item.sources.some(function (url) { return main.sources.indexOf(url) >= 0; })) result.ambiguous = true;
    var current = item === main && item.element.currentSrc;
    if (current) add(current, item.playing ? 8 : 7);
    for (var s = 0; s < item.sources.length; s++) add(item.sources[s], item === main ? 6 : 2);
  }

  var metas = document.querySelectorAll("meta[property^='og:video'], meta[name^='twitter:player:stream'], meta[itemprop='contentUrl']");
  for (var m = 0; m < metas.length; m++) {
    var content = metas[m].getAttribute("content");
    // Only media files and playlists: og:video often names an HTML player page instead.
    if (content && /\.(m3u8|mpd|mp4|m4v|webm|mkv)$/i.test(absolute(content).replace(/[?#].*$/, ""))) add(content, 4);
  }

  // Muted playback of the one main video lets its requests reach shouldInterceptRequest.
  if (main && !result.ambiguous && !result["protected"] && main.element.paused && !main.element.__tvlinksStarted) {
    main.element.__tvlinksStarted = true;
    main.element.muted = true;
    try { var started = main.element.play(); if (started && started["catch"]) started["catch"](function () {}); } catch (e) {}
  }
  return JSON.stringify(result);
})()
