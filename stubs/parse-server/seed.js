// Seed data for the local livingd Parse backend (server.js). Idempotent: every row has a fixed
// objectId and is created if missing, otherwise updated. Uses REST with the master key.
// The app's code (Utility, TopViewExActivity, SelectAreaActivity, ...) is the authority.
const URL = process.env.LIVINGD_SERVER_URL || 'http://127.0.0.1:1337/parse';
const HEADERS = {
  'X-Parse-Application-Id': 'livingd',
  'X-Parse-Master-Key': process.env.LIVINGD_MASTER_KEY || 'livingd-master',
  'Content-Type': 'application/json',
};

async function api(method, path, body, headers = HEADERS) {
  const res = await fetch(URL + path, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json().catch(() => ({}));
  return { ok: res.ok, json };
}
async function must(method, path, body) {
  const r = await api(method, path, body);
  if (!r.ok) throw new Error(`${method} ${path}: ${JSON.stringify(r.json)}`);
  return r.json;
}
const base = (cls) => (cls === '_User' ? '/users' : cls === '_Role' ? '/roles' : `/classes/${cls}`);
const exists = async (cls, id) =>
  (await must('GET', `${base(cls)}?limit=1&where=${encodeURIComponent(JSON.stringify({ objectId: id }))}`)).results.length > 0;
// create with the fixed objectId, or update; `createOnly` fields are sent on creation only
async function upsert(cls, id, data, createOnly = {}) {
  if (await exists(cls, id)) await must('PUT', `${base(cls)}/${id}`, data);
  else await must('POST', base(cls), { objectId: id, ...createOnly, ...data });
}
const ptr = (cls, id) => ({ __type: 'Pointer', className: cls, objectId: id });
const addRel = (cls, ids) => ({ __op: 'AddRelation', objects: ids.map((id) => ptr(cls, id)) });

// ---- ids -------------------------------------------------------------------------------
const USER_ID = 'TraderUsr1';
const USER = { username: 'trader@example.com', email: 'trader@example.com', password: 'trader-pass' };
const TRADER_ID = 'RYEX6tk6k3'; // Utility.TRADER_OBJECT_ID
const HQ_ID = '98dpTn05aZ'; // Utility.officeObjectIds[0] = Trader.headquarter

const PUBLIC_READ = { '*': { read: true } };
// Parse.com's users were readable by anyone (Parse Server 7 makes new ones private): ReserveActivity
// reads the trader's user through include("office.trader.user") to grant it read access
const USER_ACL = { '*': { read: true }, [USER_ID]: { read: true, write: true } };
const TRADER_ACL = { '*': { read: true }, [USER_ID]: { read: true, write: true }, 'role:Administrator': { read: true, write: true } };

// Category: [objectId, code, name, order]. order 10001..11000 = Utility.categoryQuery range.
const CATEGORIES = [
  ['CatEvTour1', 'livingd_event_tour', '住まいの見学会', 10010],
  ['CatEvCamp1', 'livingd_event_campus', '家づくりキャンパス', 10020],
  ['CatEvKura1', 'livingd_event_kurasuplus', '暮らすクラス', 10030],
  ['CatEvHome1', 'livingd_event_homeowner', 'ホームオーナーイベント', 10040],
  ['CatGaCafe1', 'livingd_gallery_cafe', 'カフェ', 10050],
  ['CatGaTopi1', 'livingd_gallery_topics', 'TOPICS', 10060],
  ['CatGaNewh1', 'livingd_gallery_construction_newhouse', '新築', 10070],
  ['CatGaRein1', 'livingd_gallery_construction_reinnovation', 'リノベーション', 10071],
  ['CatGaShop1', 'livingd_gallery_construction_shop', '店舗', 10072],
  ['kJbF98mhXS', 'livingd_navi_land', '建築用地', 10080], // TopViewExActivity: LandNavi tab
  ['effHGbs8mP', 'livingd_navi_house', '建売住宅', 10081], // TopViewExActivity: HouseNavi tab
  ['CatGaHome1', 'livingd_gallery_homeowner', 'ホームオーナー', 10090],
  ['CatGaVoic1', 'livingd_gallery_voice', 'お客様の声', 10100],
  ['CatStaff01', 'livingd_staff', 'スタッフ紹介', 10110],
  ['CatQaBuil1', 'livingd_qanda_building', '建築について', 10120],
  ['CatQaFund1', 'livingd_qanda_fund', '資金について', 10121],
  ['CatQaReal1', 'livingd_qanda_realestate', '土地・不動産について', 10122],
  ['CatQaShop1', 'livingd_qanda_shop', '店舗について', 10123],
  ['CatQaRein1', 'livingd_qanda_reinnovation', 'リノベーションについて', 10124],
  ['CatQaEtc01', 'livingd_qanda_etc', 'その他', 10125],
  ['CatCoupon1', 'livingd_coupon', 'クーポン', 10130],
  ['CatCompPr1', 'livingd_company_profile', '会社概要', 10140],
  ['CatAccess1', 'livingd_access', 'アクセス', 10150],
  ['CatReadyB1', 'ready-built_house', '建売物件', 10160],
  ['CatCustom1', 'custom_house', '注文住宅', 10170],
  ['CatReform1', 'reform', 'リフォーム', 10180],
  ['CatDesSit1', 'pockehousing_design_site', '敷地探しのポイント', 10190],
  ['CatDesWea1', 'pockehousing_design_weather', '気候の特性', 10191],
  ['CatDesLiv1', 'pockehousing_design_living', '生活環境の整え方', 10192],
  // contract category of TraderPostEventExFragment: code "event", order <= 10000
  ['CatEvent01', 'event', 'イベント', 10000],
  // visit purposes of ReserveWithOptionsActivity: order 99251..99255
  ['CatVisit01', 'livingd_visitpurpose_1', 'モデルハウス見学', 99251],
  ['CatVisit02', 'livingd_visitpurpose_2', '家づくりの相談', 99252],
  ['CatVisit03', 'livingd_visitpurpose_3', '資金計画の相談', 99253],
  ['CatVisit04', 'livingd_visitpurpose_4', '土地探しの相談', 99254],
  ['CatVisit05', 'livingd_visitpurpose_5', 'その他', 99255],
];
const catId = Object.fromEntries(CATEGORIES.map(([id, code]) => [code, id]));

// Contract.categories: every code of Utility.traderPost*Codes, plus "event"
const CONTRACT_CODES = [
  'livingd_event_tour', 'livingd_event_campus', 'livingd_event_kurasuplus', 'livingd_event_homeowner',
  'custom_house', 'reform',
  'livingd_gallery_topics', 'livingd_gallery_voice', 'livingd_gallery_cafe', 'livingd_gallery_homeowner',
  'livingd_gallery_construction_newhouse', 'livingd_gallery_construction_reinnovation', 'livingd_gallery_construction_shop',
  'pockehousing_design_site', 'pockehousing_design_weather', 'pockehousing_design_living',
  'livingd_access', 'livingd_navi_house', 'livingd_navi_land', 'livingd_staff',
  'livingd_qanda_building', 'livingd_qanda_fund', 'livingd_qanda_realestate', 'livingd_qanda_shop',
  'livingd_qanda_reinnovation', 'livingd_qanda_etc', 'livingd_coupon', 'event',
];

// Area code 1..43 (Shizuoka prefecture). SelectAreaActivity groups the code-sorted list by index:
// 0-2 静岡市, 3-9 浜松市, the rest by kana row (あ行 {11,26,29,14,17,27,39}, か行 ..., や行 {18,40}).
const AREAS = [
  '葵区', '駿河区', '清水区', // 静岡市
  '中区', '東区', '西区', '南区', '北区', '浜北区', '天竜区', // 浜松市
  '沼津市', '熱海市', '三島市', '富士宮市', '伊東市', '島田市', '富士市', '磐田市', '焼津市', '掛川市',
  '藤枝市', '御殿場市', '袋井市', '下田市', '裾野市', '湖西市', '伊豆市', '御前崎市', '菊川市', '伊豆の国市',
  '牧之原市', '東伊豆町', '河津町', '南伊豆町', '松崎町', '西伊豆町', '函南町', '清水町', '長泉町', '小山町',
  '吉田町', '川根本町', '森町',
];
const areaId = (code) => `Area${String(code).padStart(6, '0')}`;

// Office rows (Utility.officeObjectIds), with the area codes of their `areas` relation
const OFFICES = [
  [HQ_ID, '本社', '420', '0001', '静岡県静岡市葵区', '1-1-1', '054-000-0001', [1, 2, 3, 19, 21]],
  ['I5dJXhDnfv', '浜松支店', '430', '0001', '静岡県浜松市中区', '2-2-2', '053-000-0002', [4, 5, 6, 7, 8, 9, 10, 18, 23, 26]],
  ['Rz8kaliqHN', '沼津支店', '410', '0001', '静岡県沼津市', '3-3-3', '055-000-0003', [11, 13, 22, 25, 38, 39]],
  ['r1mfuW6Bh3', '富士展示場', '416', '0001', '静岡県富士市', '4-4-4', '0545-00-0004', [14, 17]],
];

async function main() {
  // trader user (username = email, as SignUpFromAnonymousActivity does)
  if (!(await exists('_User', USER_ID))) await must('POST', '/users', { objectId: USER_ID, ...USER, ACL: USER_ACL });
  else {
    await must('PUT', `/users/${USER_ID}`, { username: USER.username, email: USER.email, ACL: USER_ACL });
    const q = new URLSearchParams({ username: USER.username, password: USER.password });
    const login = await api('GET', `/login?${q}`, undefined, { 'X-Parse-Application-Id': HEADERS['X-Parse-Application-Id'] });
    if (!login.ok) await must('PUT', `/users/${USER_ID}`, { password: USER.password });
  }

  // roles (the name can only be set on creation)
  await upsert('_Role', 'RoleAdmin1', { ACL: PUBLIC_READ, users: addRel('_User', [USER_ID]) }, { name: 'Administrator' });
  await upsert('_Role', 'RoleTrade1', { ACL: PUBLIC_READ, users: addRel('_User', [USER_ID]) }, { name: 'Trader' });

  for (const [i, name] of AREAS.entries()) await upsert('Area', areaId(i + 1), { code: i + 1, name, ACL: PUBLIC_READ });
  for (const [id, code, name, order] of CATEGORIES) await upsert('Category', id, { code, name, order, ACL: PUBLIC_READ });

  await upsert('Trader', TRADER_ID, {
    name: 'リビングデザイン工務店', description: '静岡県で注文住宅・リノベーションを手がける工務店です。',
    user: ptr('_User', USER_ID), headquarter: ptr('Office', HQ_ID), pictures: [],
    deleted: false, validation: true, ACL: TRADER_ACL,
  });
  for (const [id, name, zip1, zip2, address1, address2, tel, areas] of OFFICES) {
    await upsert('Office', id, {
      trader: ptr('Trader', TRADER_ID), name, zip1, zip2, address1, address2, tel, fax: tel.replace(/\d$/, '9'),
      url: 'http://builder.example', mailAddress: 'info@builder.example', validation: true, pictures: [],
      areas: addRel('Area', areas.map(areaId)), ACL: TRADER_ACL,
    });
  }
  await upsert('Contract', 'Contract01', {
    trader: ptr('Trader', TRADER_ID), categories: addRel('Category', CONTRACT_CODES.map((c) => catId[c])),
    ACL: { [USER_ID]: { read: true }, 'role:Administrator': { read: true, write: true } },
  });
  await upsert('CompanyProfile', 'CoProfile1', {
    office: ptr('Office', HQ_ID), categories: [ptr('Category', catId.livingd_company_profile)],
    title: '会社概要', stampCode: 'livingd-company', pictures: [], deleted: false, validation: true, ACL: TRADER_ACL,
  });

  // Mail (written by cloud.js sendMail): readable by anyone, written only with the master key
  const clp = { find: { '*': true }, get: { '*': true }, count: { '*': true }, create: {}, update: {}, delete: {}, addField: {}, protectedFields: {} };
  const fields = { to: { type: 'String' }, title: { type: 'String' }, body: { type: 'String' } };
  const schemas = (await must('GET', '/schemas')).results.map((c) => c.className);
  if (schemas.includes('Mail')) await must('PUT', '/schemas/Mail', { classLevelPermissions: clp });
  else await must('POST', '/schemas/Mail', { className: 'Mail', fields, classLevelPermissions: clp });

  console.log(`seeded: ${AREAS.length} areas, ${CATEGORIES.length} categories, trader ${TRADER_ID}, ${OFFICES.length} offices`);
}

main().catch((e) => { console.error(e.message || e); process.exit(1); });
