#!/bin/sh
# Creates the databases anew: DBA (the system database and default tenant) and each tenant named as an argument.
set -e
cd "$(dirname "$0")"
for tenant in DBA "$@"; do
    mariadb -uroot -e "DROP DATABASE IF EXISTS \`$tenant\`; CREATE DATABASE \`$tenant\`"
    mariadb -uroot "$tenant" < tenant.sql
done
mariadb -uroot DBA < system.sql
