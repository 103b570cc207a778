#!/usr/bin/env bash
# Builds the zalteNex bundle, lays out an Eclipse IDE (platform + JDT) from the Maven Central bundles
# under target/eclipse, writes its configuration/config.ini and starts the workbench with zalteNex
# installed, on $DISPLAY or under Xvfb where there is none.
#   ./start.sh [--layout-only] [workspace-folder]   (default workspace: target/workspace)
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
layout_only=false
if [ "${1:-}" = "--layout-only" ]; then layout_only=true; shift; fi
workspace=$(realpath -m "${1:-target/workspace}")

if [ -z "${SKIP_BUILD:-}" ]; then
	mvn -q -B package -DskipTests
fi
rm -rf target/deps
mvn -q -B dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/deps
python3 - "$PWD/target" <<'PY'
import sys, os, glob, zipfile, shutil
target = sys.argv[1]
home = os.path.join(target, 'eclipse')
plugins = os.path.join(home, 'plugins')
shutil.rmtree(home, ignore_errors=True)
os.makedirs(plugins)
os.makedirs(os.path.join(home, 'configuration'))

def headers(jar):
	with zipfile.ZipFile(jar) as z:
		try:
			text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace')
		except KeyError:
			return {}
	lines = []
	for line in text.splitlines():
		if line.startswith(' ') and lines:
			lines[-1] += line[1:]
		else:
			lines.append(line)
	return dict(l.split(': ', 1) for l in lines if ': ' in l)

start = {'org.eclipse.equinox.common': '@2:start', 'org.apache.felix.scr': '@2:start',
		'org.eclipse.equinox.event': '@2:start', 'org.apache.aries.spifly.dynamic.bundle': '@2:start',
		'org.eclipse.core.runtime': '@start'}
bundles = []
# The e4 CSS engine requires Batik's CSS parser and the SAC API as OSGi bundles; Maven Central serves
# them as plain jars, so they are wrapped into one bundle (as Eclipse's own Orbit repository does).
wrapped = [j for j in glob.glob(os.path.join(target, 'deps', '*.jar'))
		if os.path.basename(j).startswith(('batik-', 'xmlgraphics-commons-', 'xml-apis-ext-'))]
if wrapped:
	exports = set()
	for j in wrapped:
		with zipfile.ZipFile(j) as z:
			exports |= {os.path.dirname(n).replace('/', '.') for n in z.namelist() if n.endswith('.class')}
	exports = [e + (';version="1.3.0"' if e.startswith('org.w3c.css.sac') else ';version="1.19.0"') for e in sorted(exports)]
	name = 'org.apache.batik.css_1.19.0.jar'
	with zipfile.ZipFile(os.path.join(plugins, name), 'w') as z:
		z.writestr('META-INF/MANIFEST.MF', 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n'
			'Bundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\n'
			'Bundle-ClassPath: ' + ',\n '.join(['.'] + [os.path.basename(j) for j in wrapped]) + '\n'
			'Export-Package: ' + ',\n '.join(exports) + '\n')
		for j in wrapped:
			z.write(j, os.path.basename(j))
	bundles.append(f'reference:file:{name}')
jars = glob.glob(os.path.join(target, 'deps', '*.jar')) + glob.glob(os.path.join(target, 'com.zaltenex-*.jar'))
for jar in sorted(jars):
	h = headers(jar)
	bsn = h.get('Bundle-SymbolicName', '').split(';')[0].strip()
	if not bsn or bsn.startswith('junit') or bsn.startswith('org.junit') or bsn.startswith('org.opentest4j') or bsn.startswith('org.apiguardian'):
		continue
	name = f"{bsn}_{h.get('Bundle-Version', '0.0.0')}.jar"
	shutil.copy(jar, os.path.join(plugins, name))
	if bsn not in ('org.eclipse.osgi', 'org.eclipse.equinox.launcher') and not h.get('Fragment-Host'):
		bundles.append(f"reference:file:{name}{start.get(bsn, '')}")
	elif h.get('Fragment-Host'):
		bundles.append(f"reference:file:{name}")
with open(os.path.join(home, 'configuration', 'config.ini'), 'w') as f:
	f.write('osgi.bundles=' + ',\\\n '.join(bundles) + '\n')
	f.write('osgi.bundles.defaultStartLevel=4\n')
	f.write('osgi.framework.extensions=\n')
	f.write('osgi.compatibility.bootdelegation=true\n')
	f.write('eclipse.application=org.eclipse.ui.ide.workbench\n')
	f.write('eclipse.buildId=zaltenex-dev\n')
	# Preference defaults of the installation: the web browser is the internal one (none external here).
	f.write('eclipse.pluginCustomization=' + os.path.join(home, 'plugin_customization.ini') + '\n')
with open(os.path.join(home, 'plugin_customization.ini'), 'w') as f:
	f.write('org.eclipse.ui.browser/browser-choice=0\n')
print(f'{len(bundles)} bundles laid out in {home}')
PY
$layout_only && exit 0

launcher=$(ls target/eclipse/plugins/org.eclipse.equinox.launcher_*.jar)
run=("$JAVA_HOME/bin/java" -Xmx2g -jar "$launcher" -configuration target/eclipse/configuration
	-data "$workspace" -application org.eclipse.ui.ide.workbench -consoleLog -clean)
if [ -z "${DISPLAY:-}" ]; then
	exec xvfb-run -a -s "-screen 0 1600x1000x24" "${run[@]}"
fi
exec "${run[@]}"
