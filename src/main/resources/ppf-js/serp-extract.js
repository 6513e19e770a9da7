(function () {
  // The organic results: each is an anchor holding an <h3> title, with a <cite> naming its site.
  var results = [], seen = {};
  var links = document.querySelectorAll('#search a[href], #rso a[href]');
  for (var i = 0; i < links.length && results.length < 20; i++) {
    var a = links[i], h3 = a.querySelector('h3');
    if (!h3 || seen[a.href]) continue;
    seen[a.href] = true;
    var box = a.closest('div[data-hveid], div.g') || a.parentElement;
    var cite = box && box.querySelector('cite');
    // The site part of the cite ("https://shop.ir › product") as a full URL.
    var site = cite ? cite.textContent.split('\u203a')[0].trim() : '';
    if (site && !/^https?:\/\//i.test(site)) site = 'https://' + site;
    results.push({ url: a.href, title: h3.textContent.trim(), display: site });
  }
  return {
    url: location.href,
    results: results,
    challenged: location.pathname.indexOf('/sorry/') >= 0 || !!document.querySelector('#captcha-form')
  };
})()
