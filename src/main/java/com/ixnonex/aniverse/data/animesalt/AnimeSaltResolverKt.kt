package com.ixnonex.aniverse.data.animesalt
