#!/bin/sh
# Makes a sample PF reply zip for BatBackPfJob.xml and BatBackPfDataInDbJob.xml:
#   002_crm/conf/pf-reply.sh <folder> [<5 digits, default 00001>]
# writes <folder>/PF_ORDER_SYNC_2024010112000000001_RSP_<5 digits>.zip holding one entry of the same name without
# .zip: a header, then one DataMap text per order, each ended by the byte 0x01.
dir=${1:?usage: pf-reply.sh <folder> [<5 digits>]}
name=PF_ORDER_SYNC_2024010112000000001_RSP_${2:-00001}
mkdir -p "$dir"
printf '20240101120000_2\001{"ORDER_ID":"1001","RESULT_CODE":"0"}\001{"ORDER_ID":"1002","RESULT_CODE":"0"}\001' >"$dir/$name"
(cd "$dir" && rm -f "$name.zip" && zip -q -m "$name.zip" "$name")
echo "$dir/$name.zip"
