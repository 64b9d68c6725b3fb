#!/usr/bin/env bash
# Starts an applet class in IcedTea-Web's javaws (Debian package icedtea-netx), after a build.
#   ./applet.sh CLASS [name=value ...]     e.g. ./applet.sh RdpApplet01 server=127.0.0.1 port=3390
# The jar with log4j and getopt is signed with a self-signed key made here with keytool, since
# javaws gives sockets, preferences and programs only to signed jars that ask for all-permissions.
set -euo pipefail
cd "$(dirname "$0")/target"
class=$1
shift
case $class in
  RdpApplet02) size='width="405" height="123"' ;;
  RdpLineApplet|RdpLineApplet01|RdesktopLineApplet) size='width="942" height="22"' ;;
  RdpLineApplet02) size='width="1000" height="26"' ;;
  *) size='width="405" height="105"' ;;
esac
mkdir -p applet
[ -f applet/signing.p12 ] || keytool -genkeypair -alias applet -keyalg RSA -validity 3650 -dname CN=javardp \
  -storetype PKCS12 -keystore applet/signing.p12 -storepass changeit
[ applet/javardp.jar -nt javardp-1.2.28-all.jar ] || jarsigner -keystore applet/signing.p12 -storepass changeit \
  -signedjar applet/javardp.jar javardp-1.2.28-all.jar applet
params=""
for p in "$@"; do
  v=${p#*=}; v=${v//&/&amp;}; v=${v//\"/&quot;}; v=${v//</&lt;}
  params+="    <param name=\"${p%%=*}\" value=\"$v\"/>"$'\n'
done
cat > "applet/$class.jnlp" <<JNLP
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="file://$PWD/applet/">
  <information><title>Java RDP $class</title><vendor>lorletec</vendor></information>
  <security><all-permissions/></security>
  <resources><j2se version="1.7+"/><jar href="javardp.jar" main="true"/></resources>
  <applet-desc name="$class" main-class="com.lorletec.rdp.applet.$class" $size>
$params  </applet-desc>
</jnlp>
JNLP
exec javaws -Xnofork -Xtrustall "applet/$class.jnlp"
