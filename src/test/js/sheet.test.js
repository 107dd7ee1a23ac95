const test = require('node:test');
const assert = require('node:assert');
const page = require('./page');

function work(input) {
  let answer;
  page({success: (value) => { answer = {value}; }, fail: (error) => { answer = {error}; }}).work(input);
  return answer;
}

const rows = [['姓名', '性别', '50米跑'], ['张三', '男', 8.1], ['李四', '女', '']];

test('rows written to csv, xlsx and xls read back the same', () => {
  for (const format of ['csv', 'xlsx', 'xls']) {
    const written = work({action: 'write', rows: JSON.stringify(rows), format});
    const read = work({action: 'read', bytes: written.value, rows: '[]', format});
    assert.deepStrictEqual(JSON.parse(read.value), rows, format);
  }
});

test('bytes that are no spreadsheet fail', () => {
  const broken = work({action: 'read', bytes: Buffer.from('PK\x03\x04broken').toString('base64'), rows: '[]', format: 'xlsx'});
  assert.ok(broken.error);
  assert.ok(work({action: 'sort', rows: '[]', format: 'xlsx'}).error);
});
