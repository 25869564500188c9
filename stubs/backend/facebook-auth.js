// Stand-in for Facebook's sign-in service, which can't be had here: parse-server's auth adapter for
// `facebook` that accepts any sign-in naming a Facebook user id, so the app's code after the
// Facebook sign-in runs against this backend.
const Parse = require('parse/node');

module.exports = {
  validateAppId() {
    return Promise.resolve();
  },
  validateAuthData(authData) {
    if (authData && authData.id) return Promise.resolve();
    return Promise.reject(new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Facebook auth is invalid for this user.'));
  },
};
