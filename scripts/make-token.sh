#!/bin/bash
# Makes the SoftHSM2 token that stands in for the user's smart card (Debian's softhsm2 and opensc):
#   TOKENDIR/softhsm2.conf     SoftHSM2 configuration, its token directory is TOKENDIR/tokens
#   token "test"               user PIN 1234, SO PIN 5678, holding alice's private key and
#                              certificate under the same CKA_ID (01)
#   TOKENDIR/nss               legacy NSS database (Debian's libnss3-tools), password 1234, holding
#                              alice's key and certificate: the token of provider NSS
# PKIDIR is made by scripts/make-pki.sh (alice.key PKCS#8 PEM, alice.pem).
# Run the JVM with SOFTHSM2_CONF=TOKENDIR/softhsm2.conf; the card configuration is
#   NetSign:library=/usr/lib/softhsm/libsofthsm2.so;
# with card.tokenpath=TOKENDIR/nss, NSS:library=/usr/lib/<multiarch>/libsoftokn3.so;
# Usage: scripts/make-token.sh PKIDIR TOKENDIR   (an existing token in TOKENDIR is replaced)
set -euo pipefail
PKI=$(cd "${1:?usage: make-token.sh PKIDIR TOKENDIR}" && pwd)
OUT=${2:?usage: make-token.sh PKIDIR TOKENDIR}
MODULE=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$OUT"
OUT=$(cd "$OUT" && pwd)
rm -rf "$OUT/tokens" "$OUT/nss"
mkdir -p "$OUT/tokens" "$OUT/nss"
cat > "$OUT/softhsm2.conf" <<CONF
directories.tokendir = $OUT/tokens
objectstore.backend = file
log.level = ERROR
CONF
export SOFTHSM2_CONF=$OUT/softhsm2.conf

softhsm2-util --init-token --free --label test --pin 1234 --so-pin 5678
softhsm2-util --import "$PKI/alice.key" --token test --label alice --id 01 --pin 1234
openssl x509 -in "$PKI/alice.pem" -outform DER -out "$OUT/alice.der"
pkcs11-tool --module "$MODULE" --token-label test --login --pin 1234 \
  --write-object "$OUT/alice.der" --type cert --id 01 --label alice
rm -f "$OUT/alice.der"

echo 1234 > "$OUT/nss.pw"
certutil -N -d "dbm:$OUT/nss" -f "$OUT/nss.pw"
openssl pkcs12 -export -in "$PKI/alice.pem" -inkey "$PKI/alice.key" -name alice \
  -passout pass:1234 -out "$OUT/alice.p12"
pk12util -i "$OUT/alice.p12" -d "dbm:$OUT/nss" -W 1234 -k "$OUT/nss.pw"
rm -f "$OUT/nss.pw" "$OUT/alice.p12"
echo "token 'test' made in $OUT (SOFTHSM2_CONF=$OUT/softhsm2.conf), NSS database in $OUT/nss"
