document.readyState !== 'loading' &&
  (!!document.querySelector('#search, #rso, #captcha-form') || location.pathname.indexOf('/sorry/') >= 0)
