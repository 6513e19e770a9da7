'use strict';
// Stand-in shopping sites for the crawl agent: Torob, Digikala, Emalls, Bama, Divar, Hamrah
// Mechanic, shop pages with their Enamad seals, the rate pages and the update feed. Each answers
// from catalogue.json, filtered by the query, in that site's response shape. The app's fetcher
// sends them here as /sites/<host>/<path> when its `pelvidor.sites` setting is on (README).

const catalogue = require('./catalogue.json');

const DIGITS = '۰۱۲۳۴۵۶۷۸۹٠١٢٣٤٥٦٧٨٩';

/** Persian-aware folding: Arabic letter forms, digits and ZWNJ, then lower case. */
function normalize(text) {
  return String(text || '')
    .replace(/[\u064a\u0649]/g, 'ی').replace(/\u0643/g, 'ک').replace(/\u200c/g, ' ')
    .replace(/[۰-۹٠-٩]/g, (d) => String(DIGITS.indexOf(d) % 10))
    .toLowerCase();
}

function tokens(query) {
  return normalize(query).split(/\s+/).filter((t) => t.length >= 2);
}

/** How many of the query's tokens the item's title or aliases hold. */
function score(query, item) {
  const hay = normalize([item.title, ...(item.aliases || []), item.brand || ''].join(' '));
  return tokens(query).filter((t) => hay.includes(t)).length;
}

function matching(list, query) {
  return list.map((item) => [item, score(query, item)]).filter(([, s]) => s > 0)
    .sort((a, b) => b[1] - a[1]).map(([item]) => item);
}

const money = (n) => Number(n).toLocaleString('en-US');
const offerPage = (p, i) => `https://torob.com/r/${p.id}/${i}`;
const shopUrl = (offer, p) => `https://${offer.host}/p/${p.id}`;
const allOffers = () => catalogue.products.flatMap((p) => p.offers.map((o) => ({ p, o })));

function json(body, status = 200) {
  return { status, type: 'application/json', body: JSON.stringify(body) };
}
function html(body, status = 200) {
  return { status, type: 'text/html; charset=utf-8', body: `<!doctype html><html><body>${body}</body></html>` };
}

function torob(path, q, cookies) {
  const city = /deliver_city=(\d+)/.exec(cookies || '');
  const offline = q.get('shop_type') === 'offline';
  if (path === '/v4/base-product/search/') {
    const products = matching(catalogue.products, q.get('q') || q.get('query'))
      .filter((p) => !offline || (city && p.inStore.length));
    return json({
      results: products.map((p) => ({
        name1: p.title,
        price: Math.min(...p.offers.map((o) => o.price), ...(offline ? p.inStore.map((s) => s.price) : [])),
        shop_text: `در ${p.offers.length} فروشگاه`,
        web_client_absolute_url: `/p/${p.id}/`,
        image_url: p.image,
        is_adv: false,
        random_key: p.id,
        delivery_city_flag: offline ? 'offline' : 'online',
      })),
    });
  }
  if (path === '/v4/base-product/details/') {
    const p = catalogue.products.find((x) => x.id === q.get('prk'));
    if (!p) return json({ error: 'not found' }, 404);
    return json({
      products_info: {
        result: p.offers.map((o, i) => ({
          shop_name: o.shop, shop_name2: o.host, price: o.price, availability: true,
          is_price_unreliable: false, page_url: offerPage(p, i),
        })),
      },
      products_in_store_info: {
        result: offline && city ? p.inStore.map((s, i) => ({
          prk: `${p.id}-${i}`, name2: p.title, shop_name: s.shop, price: s.price,
          is_price_unreliable: false, last_price_change_date: '2 روز پیش', address: s.address,
        })) : [],
      },
    });
  }
  if (path === '/v4/product-in-store/contact-info/') {
    const [id, i] = String(q.get('prk')).split(/-(?=\d+$)/);
    const shop = (catalogue.products.find((x) => x.id === id) || { inStore: [] }).inStore[Number(i)];
    return shop ? json({ phone: shop.phone, address: shop.address }) : json({}, 404);
  }
  return null;
}

function torobPage(path) {
  const m = /^\/r\/([^/]+)\/(\d+)$/.exec(path);
  const p = m && catalogue.products.find((x) => x.id === m[1]);
  const offer = p && p.offers[Number(m[2])];
  if (!offer) return html('<p>صفحه پیدا نشد</p>', 404);
  return html(`<script>location.replace('${shopUrl(offer, p)}')</script>`);
}

/** A shop's product page: JSON-LD price in toman, its address, phone, contact page and seal. */
function shopPage(host, path) {
  const hit = allOffers().find(({ o }) => o.host === host);
  if (!hit) return null;
  const { o } = hit;
  if (path === '/contact') return html(`<h1>تماس با ${o.shop}</h1><address>${o.address}</address><a href="tel:${o.phone}">${o.phone}</a>`);
  const p = catalogue.products.find((x) => path === `/p/${x.id}` && x.offers.includes(o));
  if (!p) return html('<p>صفحه پیدا نشد</p>', 404);
  const ld = { '@context': 'https://schema.org', '@type': 'Product', name: p.title, image: p.image,
    offers: { '@type': 'Offer', price: String(o.price), priceCurrency: 'IRT', availability: 'https://schema.org/InStock' } };
  return {
    status: 200,
    type: 'text/html; charset=utf-8',
    body: `<!doctype html><html><head><title>${p.title} | ${o.shop}</title>
<meta property="og:image" content="${p.image}">
<script type="application/ld+json">${JSON.stringify(ld)}</script></head>
<body><h1>${p.title}</h1><span class="price">${money(o.price)} تومان</span>
<p>بروزرسانی: ۲ ساعت پیش</p><a href="/contact">تماس با ما</a>
<a href="https://trustseal.enamad.ir/?id=${o.seal}&amp;Code=Seal${o.seal}"><img alt="enamad"></a></body></html>`,
  };
}

function enamad(q) {
  const hit = allOffers().find(({ o }) => String(o.seal) === q.get('id'));
  if (!hit) return html('<p>نماد یافت نشد</p>', 404);
  return html(`<h1>${hit.o.shop}</h1><address>${hit.o.address}</address><span>تلفن: ${hit.o.phone}</span>`);
}

function digikala(path, q) {
  if (path !== '/discovery/api/v1/search') return null;
  return json({
    data: {
      products: matching(catalogue.products, q.get('q')).map((p, i) => ({
        id: i + 1, title_fa: p.title, status: 'marketable', url: { uri: `/product/dkp-${p.id}/` },
        images: { main: { url: [p.image] } },
        default_variant: { status: 'marketable', seller: { title: 'دیجی‌کالا' }, price: { selling_price: p.digikala * 10 } },
      })),
    },
  });
}

function emalls(path, form) {
  if (path === '/swservice/specialshopproduct') {
    const rows = matching(catalogue.products, form.get('search')).flatMap((p) => p.offers.map((o, i) => ({
      title: p.title, shopName: o.shop, price: String(o.price), imageurl: p.image,
      esrever: `https://emalls.ir/click/${p.id}/${i}`.split('').reverse().join(''),
    })));
    return json(rows);
  }
  if (path === '/swservice/site_search') return json({ lstsearchresualt: [] });
  const m = /^\/click\/([^/]+)\/(\d+)$/.exec(path);
  const p = m && catalogue.products.find((x) => x.id === m[1]);
  const offer = p && p.offers[Number(m[2])];
  if (offer) return html(`<a href="${shopUrl(offer, p)}?utm_source=Emalls">ادامه خرید در ${offer.shop}</a>`);
  return null;
}

function bama(path, q) {
  if (path !== '/cad/api/search') return null;
  return json({
    data: {
      ads: catalogue.cars.filter((c) => c.brand === q.get('brand')).map((c) => ({
        type: 'ad', price: { type: 'fixed', price: money(c.price) },
        detail: { title: c.title, year: c.year, mileage: `${money(c.km)} کیلومتر`, location: c.city, url: `/car/detail-${c.id}` },
      })),
    },
  });
}

function hamrah(path) {
  if (path === '/cars-for-sale/') return html('<script id="__NEXT_DATA__">{"buildId":"stand-in"}</script>');
  const m = /^\/_next\/data\/stand-in\/cars-for-sale\/(.+)\.json$/.exec(path);
  if (!m) return null;
  return json({
    pageProps: {
      cars: {
        list: catalogue.cars.filter((c) => c.brand === m[1].split('/')[0]).map((c) => ({
          carNamePersian: c.title, price: c.price, carYear: Number(c.year), km: c.km, cityNamePersian: c.city,
          exhibitionDetailUrl: `/cars-for-sale/${c.brand}/${c.id}`, isSold: false,
        })),
      },
    },
  });
}

function divar(path, body) {
  if (path !== '/v8/postlist/w/search') return null;
  const data = (((body || {}).search_data || {}).form_data || {}).data || {};
  const query = ((data.query || {}).str || {}).value || '';
  const category = ((data.category || {}).str || {}).value;
  const row = (token, title, middle, top, bottom) => ({
    widget_type: 'POST_ROW',
    data: { title, middle_description_text: middle, top_description_text: top, bottom_description_text: bottom, token, action: { payload: { token } } },
  });
  let rows;
  if (category === 'services') {
    rows = matching(catalogue.services, query).map((s) => row(s.id, s.title, '', '', `${s.posted} در ${s.city}`));
  } else if (category === 'light') {
    rows = matching(catalogue.cars, query).map((c) => row(c.id, `${c.title} مدل ${c.year}`, `${money(c.price)} تومان`, `${money(c.km)} کیلومتر`, `${c.posted} در ${c.city}`));
  } else {
    rows = matching(catalogue.listings.filter((l) => (category || 'goods') === l.category), query).map((l) => (l.rent !== undefined
      ? row(l.id, l.title, `اجاره: ${money(l.rent)} تومان`, `ودیعه: ${money(l.deposit)} تومان`, `${l.posted} در ${l.city}`)
      : row(l.id, l.title, `${money(l.price)} تومان`, l.condition || '', `${l.posted} در ${l.city}`)));
  }
  return json({ list_widgets: rows, search_data: { form_data: { data } } });
}

function ratePage(host) {
  const r = catalogue.rates;
  if (host === 'www.cbi.ir') {
    const rows = Object.entries(r).map(([code, toman], i) => `<tr><td>${i + 1}</td><td>${code}</td><td>${money(toman * 10)}</td></tr>`);
    return html(`<h1>نرخ ارز رسمی</h1><table>${rows.join('')}</table>`);
  }
  if (host === 'www.ice.ir') {
    return html(`<h1>نرخ ارز</h1>${Object.entries(r).map(([code, toman]) => `<div role="gridcell" data-field="sell_price" data-code="${code}">${money(toman)}</div>`).join('')}`);
  }
  return html(`<h1>قیمت دلار و ارز</h1>${Object.entries(r).map(([code, toman]) => `<p data-code="${code}">${code} ${money(toman)} تومان</p>`).join('')}`);
}

/** The answer of [host] to one request, or null when this stand-in has no such page. */
function answer(host, path, query, request) {
  switch (host) {
    case 'api.torob.com': return torob(path, query, request.headers.cookie);
    case 'torob.com': return torobPage(path);
    case 'api.digikala.com': return digikala(path, query);
    case 'emalls.ir': return emalls(path, new URLSearchParams(request.body || ''));
    case 'bama.ir': return bama(path, query);
    case 'www.hamrah-mechanic.com': return hamrah(path);
    case 'api.divar.ir': return divar(path, safeJson(request.body));
    case 'trustseal.enamad.ir': return enamad(query);
    case 'www.tgju.org': case 'www.bonbast.com': case 'www.ice.ir': case 'www.cbi.ir': return ratePage(host);
    case 'dl.pricewatch.example': case 'dl.app-vendor.example':
      return path === '/android/latest.json' ? json(catalogue.update) : null;
    default: return shopPage(host, path);
  }
}

function safeJson(text) {
  try { return JSON.parse(text); } catch (e) { return null; }
}

module.exports = { answer, normalize, score, matching, tokens, catalogue };
