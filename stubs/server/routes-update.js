// App updates: the release offered at /api/update/check and its APK. None is offered until one is
// set, for local runs and tests, with PUT /api/update/release
// ({ versionCode, versionName, releaseNotes, releaseNotesUrl?, apk: base64 }); DELETE withdraws it.
const { store } = require('./store');
const { fail, raw } = require('./http');

function register(router) {
  router.add('PUT', 'api/update/release', ({ body }) => {
    if (!Number.isInteger(body.versionCode) || typeof body.versionName !== 'string' || typeof body.apk !== 'string') {
      fail(400, 'versionCode, versionName and apk (base64) are required', 'VALIDATION_ERROR');
    }
    store.release = {
      versionCode: body.versionCode,
      versionName: body.versionName,
      releaseNotes: String(body.releaseNotes ?? ''),
      releaseNotesUrl: body.releaseNotesUrl ?? null,
      apk: Buffer.from(body.apk, 'base64'),
    };
    return { ok: true };
  }, { auth: 'none' });

  router.add('DELETE', 'api/update/release', () => {
    store.release = null;
    return { ok: true };
  }, { auth: 'none' });

  router.add('GET', 'api/update/check', ({ baseUrl }) => {
    const r = store.release;
    if (!r) fail(404, 'No update available', 'NOT_FOUND');
    return {
      versionCode: r.versionCode,
      versionName: r.versionName,
      downloadUrl: `${baseUrl}/api/update/download/${r.versionCode}`,
      releaseNotes: r.releaseNotes,
      ...(r.releaseNotesUrl ? { releaseNotesUrl: r.releaseNotesUrl } : {}),
    };
  }, { auth: 'none' });

  router.add('GET', 'api/update/download/:version', ({ params }) => {
    const r = store.release;
    if (!r || String(r.versionCode) !== params.version) fail(404, 'Not found', 'NOT_FOUND');
    return raw({ type: 'application/vnd.android.package-archive', data: r.apk });
  }, { auth: 'none' });
}

module.exports = { register };
