// Web import: extracts the loaded page's title and main text for HiddenWebPageFetcher.
// Evaluated as an expression; returns JSON {title, content}. Uses Readability when it was injected
// (window.__aiwriterReadability), otherwise the page's headings, paragraphs and list items.
(function () {
  var title = (document.title || "").trim();
  var content = "";
  if (window.__aiwriterReadability) {
    try {
      var article = new window.__aiwriterReadability(document.cloneNode(true)).parse();
      if (article) {
        title = (article.title || title).trim();
        content = (article.textContent || "").trim();
      }
    } catch (e) {}
  }
  if (!content && document.body) {
    var parts = [];
    var nodes = document.body.querySelectorAll("h1,h2,h3,h4,p,li,blockquote,pre");
    for (var i = 0; i < nodes.length; i++) {
      var text = (nodes[i].innerText || nodes[i].textContent || "").trim();
      if (text) parts.push(text);
    }
    content = parts.length ? parts.join("\n") : (document.body.innerText || "").trim();
  }
  return JSON.stringify({ title: title, content: content });
})();
