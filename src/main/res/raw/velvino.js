(function () {
    if (window.velvino) {
        return;
    }
    var mediaUrl = /\.(m3u8|mpd|mp4|flv|webm)(\?|#|$)/i;
    window.velvino = {
        // true when the page plays or has loaded media
        hasVideo: function () {
            if (document.querySelector('video, audio, source[src]')) {
                return true;
            }
            var entries = window.performance && performance.getEntriesByType ? performance.getEntriesByType('resource') : [];
            for (var i = 0; i < entries.length; i++) {
                if (mediaUrl.test(entries[i].name)) {
                    return true;
                }
            }
            return false;
        },
        // hides the elements the given CSS selectors match, now and later
        hide: function (selectors) {
            if (!selectors.length) {
                return;
            }
            var style = document.createElement('style');
            style.textContent = selectors.join(',\n') + ' { display: none !important; }';
            (document.head || document.documentElement).appendChild(style);
        }
    };
})();
