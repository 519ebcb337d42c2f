#!/usr/bin/env bash
# Starts the real Keycloak server (org.keycloak:keycloak-quarkus-dist from Maven Central, unpacked into
# 012_keycloak/keycloak/) in dev mode on port 8080 with this module's mappers as a provider, and sets up
# realm "segittur": OIDC client, SAML client and a user that exist in the Security service.
#   ./run-keycloak.sh        build, start, set up (Keycloak keeps running; log in keycloak/keycloak.log)
#   ./run-keycloak.sh stop   stop the Keycloak started here
# Environment: SECURITY_SERVICES_URL (read by the mappers; default http://localhost:8086/security-services),
# KC_USER / KC_PASSWORD / KC_FULL_NAME (user; must exist in the Security service), OIDC_CLIENT, SAML_CLIENT,
# SAML_SERVICE (service identifiers the Security service knows; the SAML mapper asks for SAML_SERVICE).
set -euo pipefail
cd "$(dirname "$0")"
VER=$(sed -n 's:.*<keycloak.version>\(.*\)</keycloak.version>.*:\1:p' ../pom.xml)
KC=$PWD/keycloak/keycloak-$VER
PID_FILE=keycloak/keycloak.pid
if [ "${1:-}" = stop ]; then
	[ -f $PID_FILE ] && kill "$(cat $PID_FILE)" && rm $PID_FILE
	exit 0
fi
export SECURITY_SERVICES_URL=${SECURITY_SERVICES_URL:-http://localhost:8086/security-services}
KC_USER=${KC_USER:-ana} KC_PASSWORD=${KC_PASSWORD:-ana} KC_FULL_NAME=${KC_FULL_NAME:-Ana/Ruiz Gil}
OIDC_CLIENT=${OIDC_CLIENT:-segittur-portal} SAML_CLIENT=${SAML_CLIENT:-segittur-saml} SAML_SERVICE=${SAML_SERVICE:-segittur-saml}

[ -d "$KC" ] || mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:$VER:tar.gz -DoutputDirectory=keycloak
(cd .. && mvn -B -q -pl 012_keycloak package -DskipTests)
# OkHttp (with okio and the Kotlin stdlib) is not part of Keycloak: it goes beside the provider jar
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$KC/providers"
cp target/segittur-keycloak-*.jar "$KC/providers/"

KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin \
	nohup "$KC/bin/kc.sh" start-dev --http-port 8080 > keycloak/keycloak.log 2>&1 &
echo $! > $PID_FILE
until curl -sf -o /dev/null http://localhost:8080/realms/master; do
	kill -0 "$(cat $PID_FILE)" 2>/dev/null || { tail -30 keycloak/keycloak.log; exit 1; }
	sleep 3
done

adm() { "$KC/bin/kcadm.sh" "$@" --config keycloak/kcadm.config; }
adm config credentials --server http://localhost:8080 --realm master --user admin --password admin
adm delete realms/segittur 2>/dev/null || true
adm create realms -s realm=segittur -s enabled=true
# the full name is an unmanaged user attribute: let the user profile keep it
adm get users/profile -r segittur | sed 's/^{/{"unmanagedAttributePolicy":"ENABLED",/' | adm update users/profile -r segittur -f -
adm create users -r segittur -s username="$KC_USER" -s enabled=true -s email="$KC_USER@example.org" -s emailVerified=true \
	-s firstName="${KC_FULL_NAME%%/*}" -s lastName="${KC_FULL_NAME#*/}" -s "attributes.fullName=[\"$KC_FULL_NAME\"]"
adm set-password -r segittur --username "$KC_USER" --new-password "$KC_PASSWORD"

T='"access.token.claim":"true","id.token.claim":"true","userinfo.token.claim":"true"'
adm create clients -r segittur -f - <<EOF
{"clientId":"$OIDC_CLIENT","protocol":"openid-connect","publicClient":true,"directAccessGrantsEnabled":true,
 "redirectUris":["http://localhost/*"],"protocolMappers":[
 {"name":"segittur","protocol":"openid-connect","protocolMapper":"oidc-custom-protocol-mapper-segittur",
  "config":{$T,"claim.name":"segittur","jsonType.label":"JSON","INCLUDE_SERVICE_NAME":"true","SERVICE_NAME_ATT":"service"}},
 {"name":"segittur-groups","protocol":"openid-connect","protocolMapper":"oidc-custom-protocol-mapper-segittur-groups","config":{$T}},
 {"name":"segittur-fullname","protocol":"openid-connect","protocolMapper":"oidc-fullname-claim-mapper",
  "config":{$T,"jsonType.label":"String","FULL_NAME_ATTRIBUTE":"fullName"}}]}
EOF
adm create clients -r segittur -f - <<EOF
{"clientId":"$SAML_CLIENT","protocol":"saml","frontchannelLogout":true,
 "redirectUris":["http://localhost/saml/*"],"attributes":{"saml_idp_initiated_sso_url_name":"$SAML_CLIENT",
  "saml_assertion_consumer_url_post":"http://localhost/saml/acs","saml.client.signature":"false","saml.encrypt":"false"},
 "protocolMappers":[{"name":"segittur-roles","protocol":"saml","protocolMapper":"saml-custom-protocol-mapper-segittur",
  "config":{"SERVICE_NAME_ATT":"$SAML_SERVICE"}}]}
EOF
echo "Keycloak ready: http://localhost:8080 (admin/admin), realm segittur, user $KC_USER, clients $OIDC_CLIENT and $SAML_CLIENT"
