#!/bin/bash
# Makes the small test PKI used by the tests, the smart-card script and the web mail stand-in:
#   ca.pem ca.key              test CA (RSA 2048, SHA-256)
#   NAME.pem NAME.der NAME.key alice, bob, carol @example.com (key: PKCS#8 PEM, no password)
#   crl.pem crl.der            CRL of the CA, revoking carol
#   server.p12 otherhost.p12   HTTPS server keys (CN=localhost / CN=otherhost.example), password changeit
#   wmap-data/                 data folder for stubs/webmail/WmapServer (certs/*.pem, crls/ca.crl)
# User and server certificates carry a CRL distribution point (2nd argument, default below); the
# applet never fetches it itself: it hands the URL to the web mail server, which looks up its CRL
# by the file name (ca.crl).
# Usage: scripts/make-pki.sh OUTDIR [CRL_URL]   (does nothing if OUTDIR/ca.pem exists)
set -euo pipefail
OUT=${1:?usage: make-pki.sh OUTDIR [CRL_URL]}
CRL_URL=${2:-http://localhost:8080/crl/ca.crl}
[ -e "$OUT/ca.pem" ] && { echo "$OUT/ca.pem exists: nothing to do"; exit 0; }
mkdir -p "$OUT"
cd "$OUT"
W=$(mktemp -d); trap 'rm -rf "$W"' EXIT

key() { openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1.key" 2>/dev/null; }

# CA (no distribution point: the chain check ends at the trusted root)
key ca
openssl req -x509 -new -key ca.key -sha256 -days 3650 -set_serial 1 -out ca.pem \
  -subj "/O=Example Test/CN=Example Test CA" \
  -addext "basicConstraints=critical,CA:true" \
  -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -addext "subjectKeyIdentifier=hash"

# issue NAME SERIAL SUBJECT EXTENSIONS...
issue() {
  local name=$1 serial=$2 subj=$3; shift 3
  key "$name"
  openssl req -new -key "$name.key" -subj "$subj" -out "$W/$name.csr"
  printf '%s\n' "$@" "authorityKeyIdentifier=keyid" "crlDistributionPoints=URI:$CRL_URL" > "$W/$name.ext"
  openssl x509 -req -in "$W/$name.csr" -CA ca.pem -CAkey ca.key -set_serial "$serial" -sha256 \
    -days 825 -extfile "$W/$name.ext" -out "$name.pem" 2>/dev/null
  openssl x509 -in "$name.pem" -outform DER -out "$name.der"
}

serial=4097   # 0x1001
for u in alice bob carol; do
  issue "$u" $((serial++)) "/O=Example Test/CN=$u/emailAddress=$u@example.com" \
    "basicConstraints=CA:false" \
    "keyUsage=critical,digitalSignature,nonRepudiation,keyEncipherment" \
    "extendedKeyUsage=emailProtection,clientAuth" \
    "subjectAltName=email:$u@example.com"
done

issue server 8193 "/O=Example Test/CN=localhost" "basicConstraints=CA:false" \
  "keyUsage=critical,digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth" \
  "subjectAltName=DNS:localhost,IP:127.0.0.1"
issue otherhost 8194 "/O=Example Test/CN=otherhost.example" "basicConstraints=CA:false" \
  "keyUsage=critical,digitalSignature,keyEncipherment" "extendedKeyUsage=serverAuth" \
  "subjectAltName=DNS:otherhost.example"
for s in server otherhost; do
  openssl pkcs12 -export -name "$s" -in "$s.pem" -inkey "$s.key" -certfile ca.pem \
    -passout pass:changeit -out "$s.p12"
done

# CRL revoking carol, made with a throw-away 'openssl ca' database
touch "$W/index.txt"; echo 01 > "$W/crlnumber"
cat > "$W/ca.cnf" <<EOF
[ca]
default_ca = test
[test]
database = $W/index.txt
crlnumber = $W/crlnumber
certificate = $PWD/ca.pem
private_key = $PWD/ca.key
default_md = sha256
default_crl_days = 365
EOF
openssl ca -config "$W/ca.cnf" -revoke carol.pem -crl_reason keyCompromise 2>/dev/null
openssl ca -config "$W/ca.cnf" -gencrl -out crl.pem 2>/dev/null
openssl crl -in crl.pem -outform DER -out crl.der

# data folder of the web mail stand-in
mkdir -p wmap-data/certs wmap-data/crls
cp alice.pem bob.pem carol.pem wmap-data/certs/ && cp crl.pem wmap-data/crls/ca.crl
echo "test PKI made in $OUT"
