(function () {
  var one = function (s, root) { return (root || document).querySelector(s); };
  var all = function (s, root) { return Array.prototype.slice.call((root || document).querySelectorAll(s)); };
  var clean = function (s) { return (s || '').replace(/\s+/g, ' ').trim(); };
  var meta = function (names) {
    for (var i = 0; i < names.length; i++) {
      var n = names[i], m = one('meta[property="' + n + '"],meta[name="' + n + '"],meta[itemprop="' + n + '"]');
      if (m && clean(m.content)) return clean(m.content);
    }
    return null;
  };
  var distinct = function (list, max) {
    var out = [], seen = {};
    (list || []).forEach(function (v) { v = clean(v); if (v && !seen[v] && out.length < max) { seen[v] = true; out.push(v); } });
    return out;
  };
  var text = (document.body && document.body.innerText) || '';

  // WooCommerce variations: the price per attribute combination, the form's choices and its preselection.
  var form = one('form[data-product_variations]'), variations = null, chosen = null, options = null, formPrice = null;
  if (form) {
    try {
      var rows = JSON.parse(form.getAttribute('data-product_variations') || 'null');
      if (Array.isArray(rows)) variations = rows.filter(function (v) { return v && v.display_price != null; }).slice(0, 60).map(function (v) {
        return { attributes: v.attributes || {}, price: String(v.display_price), unit: clean(String(v.price_html || '').replace(/<[^>]+>/g, ' ')).slice(0, 120) };
      });
    } catch (e) { variations = null; }
    all('select', form).forEach(function (sel) {
      var name = sel.getAttribute('data-attribute_name') || sel.name;
      if (!name) return;
      options = options || {};
      options[name] = all('option', sel).filter(function (o) { return o.value; }).map(function (o) { return { value: o.value, label: clean(o.textContent) }; });
      if (sel.value) { chosen = chosen || {}; chosen[name] = sel.value; }
    });
    var shown = one('.woocommerce-variation-price .amount', form);
    formPrice = shown ? clean(shown.textContent) : null;
  }

  var addresses = all('address').map(function (a) { return a.innerText; });
  (text.match(/(?:آدرس|نشانی)[^\n]{0,300}/g) || []).forEach(function (a) { addresses.push(a); });
  var contact = null, seal = null;
  all('a[href]').forEach(function (a) {
    var label = a.getAttribute('href') + ' ' + a.textContent;
    if (!contact && /contact|تماس|ارتباط/i.test(label)) contact = a.href;
    if (!seal && /enamad\.ir/i.test(a.href)) seal = a.href;
  });
  var h1 = one('h1'), updated = text.match(/(?:به[\u200c ]?روز ?رسانی|بروزرسانی|updated)[^\n]{0,60}/i);
  return {
    url: location.href,
    title: document.title || '',
    h1: h1 ? clean(h1.innerText) : null,
    ogTitle: meta(['og:title']),
    ogImage: meta(['og:image:secure_url', 'og:image', 'twitter:image']),
    jsonLd: all('script[type="application/ld+json"]').map(function (s) { return s.textContent; }).slice(0, 12),
    variations: variations && variations.length ? variations : null,
    chosenVariant: chosen,
    variantOptions: options,
    formPrice: formPrice,
    metaPrice: meta(['product:price:amount', 'og:price:amount', 'price', 'product_price']),
    metaCurrency: meta(['product:price:currency', 'og:price:currency', 'priceCurrency']),
    updatedText: updated ? clean(updated[0]) : null,
    displayPrices: distinct(text.match(/[0-9۰-۹][0-9۰-۹.,٫٬،]*\s*(?:تومان|ریال)/g), 40),
    displayAmounts: distinct(text.match(/[0-9۰-۹]{1,3}(?:[.,٫٬،][0-9۰-۹]{3})+/g), 40),
    addressText: distinct(addresses, 6),
    phoneText: distinct(all('a[href^="tel:"]').map(function (a) { return a.getAttribute('href').slice(4); }), 8),
    contactUrl: contact,
    trustSealUrl: seal
  };
})()
