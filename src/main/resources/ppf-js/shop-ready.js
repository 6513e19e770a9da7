document.readyState === 'complete' && !!document.body && document.body.innerText.length > 0
