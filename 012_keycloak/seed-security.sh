#!/usr/bin/env bash
# Demo data for run-keycloak.sh in the running Security service (database "security"): services named as the Keycloak
# clients, two destinations, three roles through the REST API; user "ana" and her role associations with SQL (platform
# tables). Re-running is harmless: existing services/destinations/roles are refused, ana's rows are replaced.
B=${SECURITY_SERVICES_URL:-http://localhost:8086/security-services}/api DB=${DB:-security}
post() { echo "POST $1 $(curl -s -o /dev/null -w '%{http_code}' -X POST "$B/$1" -H 'Content-Type: application/json' -d "$2")"; }
post services '{"identifier":"segittur-portal","code":"PORTAL","description":"Portal (OIDC client)","urlBackoffice":"http://localhost/portal","active":true}'
post services '{"identifier":"segittur-saml","code":"SAML","description":"SAML client","urlBackoffice":"http://localhost/saml","active":true}'
post destinations '{"identifier":"benidorm","name":"Benidorm","selfManagement":true}'
post destinations '{"identifier":"valencia","name":"Valencia","selfManagement":true}'
post roles '{"name":"ADMIN","description":"common role"}'
post roles '{"name":"EDITOR","destinationAppliedRole":true}'
post roles '{"name":"GESTOR","destinationAppliedRole":true,"services":[{"identifier":"segittur-portal"},{"identifier":"segittur-saml"}]}'
mariadb -uroot "$DB" <<'EOF'
INSERT IGNORE INTO PLATFORM_ROLE (id) VALUES ('ROLE_USER');
INSERT IGNORE INTO USER (user_id,email,full_name,active,role_id,extra_fields,created_at,updated_at)
  VALUES ('ana','ana@example.org','Ana/Ruiz Gil',1,'ROLE_USER','{"role":"userApplicationSegittur"}',NOW(),NOW());
DELETE FROM USUARIO_ROL_DESTINO_SERVICIO WHERE id_usuario='ana';
-- ADMIN: common (no service, no destination); EDITOR: on destination valencia, any service
INSERT INTO USUARIO_ROL_DESTINO_SERVICIO (id,id_usuario,id_rol,id_destino,created_at,updated_at)
  SELECT UUID(),'ana',r.id,d.id,NOW(),NOW() FROM ROL r LEFT JOIN DESTINO d ON d.identificador='valencia' AND r.nombre='EDITOR'
  WHERE r.nombre IN ('ADMIN','EDITOR');
-- GESTOR: service segittur-portal in benidorm, service segittur-saml in valencia
INSERT INTO USUARIO_ROL_DESTINO_SERVICIO (id,id_usuario,id_rol,id_servicio,id_destino,created_at,updated_at)
  SELECT UUID(),'ana',r.id,s.id,d.id,NOW(),NOW() FROM ROL r, SERVICIO s, DESTINO d WHERE r.nombre='GESTOR'
  AND ((s.identificador='segittur-portal' AND d.identificador='benidorm') OR (s.identificador='segittur-saml' AND d.identificador='valencia'));
EOF
for s in segittur-portal segittur-saml; do echo "$s: $(curl -s "$B/security/user/ana/service/$s")"; done
