// Plays the app's WebView: runs the scripts of assets/standalone/sheet.html under node, with the
// installed SheetJS as the page's xlsx.full.min.js. Run as a program, it evaluates the script on
// standard input in the page and prints the LocalResult call it made as JSON.
const fs = require('fs');
const path = require('path');
const vm = require('vm');

function page(localResult) {
  const html = fs.readFileSync(path.join(__dirname, '../../main/assets/standalone/sheet.html'), 'utf8');
  const context = vm.createContext({XLSX: require('xlsx'), LocalResult: localResult});
  for (const [, code] of html.matchAll(/<script>([\s\S]*?)<\/script>/g)) vm.runInContext(code, context);
  return context;
}

module.exports = page;

if (require.main === module) {
  let answer = null;
  const context = page({success: (value) => { answer = {method: 'success', value}; }, fail: (value) => { answer = {method: 'fail', value}; }});
  vm.runInContext(fs.readFileSync(0, 'utf8'), context);
  process.stdout.write(JSON.stringify(answer));
}
