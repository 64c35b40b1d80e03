// Transpiles one JavaScript file to ES5 so that Rhino can parse it, and lists which original line
// each transpiled line comes from. Run by JsAstParser as: node javaScriptParser.js <file.js>
// Writes, next to the file, <name>_transpiled.js and <name>_transpiled.map (a JSON array of
// {generatedLine, generatedColumn, originalLine, originalColumn, source, name}).
// A file babel cannot parse makes it print the error and exit with status 1.
'use strict';

const fs = require('fs');
const path = require('path');
const babel = require('@babel/core');
const { SourceMapConsumer } = require('source-map');

async function main(file) {
  const code = fs.readFileSync(file, 'utf8');
  const result = babel.transformSync(code, {
    filename: file,
    babelrc: false,
    configFile: false,
    sourceType: 'unambiguous',
    sourceMaps: true,
    presets: [[require.resolve('@babel/preset-env'), { targets: { ie: '11' }, modules: 'commonjs', loose: true }]]
  });
  const base = file.slice(0, file.length - path.extname(file).length);
  const mappings = [];
  await SourceMapConsumer.with(result.map, null, (consumer) => {
    consumer.eachMapping((m) => mappings.push({
      generatedLine: m.generatedLine,
      generatedColumn: m.generatedColumn,
      originalLine: m.originalLine,
      originalColumn: m.originalColumn,
      source: m.source,
      name: m.name
    }));
  });
  fs.writeFileSync(base + '_transpiled.js', result.code);
  fs.writeFileSync(base + '_transpiled.map', JSON.stringify(mappings));
}

main(process.argv[2]).catch((e) => {
  console.log(e.message);
  process.exit(1);
});
